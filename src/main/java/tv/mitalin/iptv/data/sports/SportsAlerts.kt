/*
 * Stores per-profile alert rules (event, team, league and sport ids) in one SharedPreferences file
 * and turns them into WorkManager jobs. Every key and unique work name carries the profile prefix,
 * so each profile keeps its own rules and jobs. Changing a rule or the lead time calls
 * restoreSchedules, which re-runs schedule on every stored event snapshot and then refreshRules.
 * schedule either enqueues a one-time SportsAlertWorker set to run lead minutes before the start,
 * or cancels that job and drops the snapshot once the event no longer qualifies; delivered is a
 * one-shot guard per event and start time.
 */
package tv.mitalin.iptv.data.sports

import android.content.Context
import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit

class SportsAlerts(
    private val context: Context,
    private val profile: String = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
) {
    private val store = context.getSharedPreferences("sports_alerts", Context.MODE_PRIVATE)
    /**
     * For example, profile "Default" and value "team" give the key "Default:team".
     */
    private fun key(value: String) = "$profile:$value"
    /**
     * The same event key always yields the same unique work name, so an enqueue with REPLACE swaps
     * out the earlier job.
     */
    private fun workName(value: String) = "sports-alert:$profile:$value"

    /**
     * Copying the set means later edits never touch the instance that the preferences returned.
     */
    fun values(type: String): Set<String> =
        store.getStringSet(key(type), emptySet()).orEmpty().toSet()

    fun contains(type: String, id: String): Boolean = values(type).contains(id)

    fun toggle(type: String, id: String) {
        val next = values(type).toMutableSet()
        // add returns false when the id is already present, so a second toggle with the same id
        // removes it again.
        if (!next.add(id)) next.remove(id)
        store.edit { putStringSet(key(type), next) }
        // Only event rules own a job directly. Team, league and sport changes take effect through
        // restoreSchedules.
        if (type == "event" && id !in next) WorkManager.getInstance(context).cancelUniqueWork(workName(id))
        restoreSchedules()
        SportsProfileSync.changed(context)
    }

    fun getLeadMinutes(): Int = store.getInt(key("lead"), 15)

    fun setLeadMinutes(minutes: Int) {
        // Out-of-range values are clamped: 200 is stored as 120 and -5 as 0.
        store.edit { putInt(key("lead"), minutes.coerceIn(0, 120)) }
        restoreSchedules()
        SportsProfileSync.changed(context)
    }

    /**
     * One matching rule is enough, whether by event key, team, league or sport.
     */
    fun wanted(event: SportsEvent): Boolean =
        contains("event", event.key) ||
            wantedTeams(event.homeId, event.awayId, event.home, event.away, event.sport) ||
            contains("league", event.leagueId) ||
            contains("sport", event.sport)

    /**
     * Ids are checked first. Otherwise each followed team's SportsTeam JSON is read from
     * sports_hub; it matches when its sport equals the event's, ignoring case, and its
     * conservativeTeamKey equals that of home or away. Missing or unparsable entries are skipped.
     */
    fun wantedTeams(homeId: String, awayId: String, home: String, away: String, sport: String): Boolean {
        if (contains("team", homeId) || contains("team", awayId)) return true
        val hubStore = context.getSharedPreferences("sports_hub", Context.MODE_PRIVATE)
        return values("team").any { teamKey ->
            val team = runCatching { Gson().fromJson(hubStore.getString("$profile:team:$teamKey", null), SportsTeam::class.java) }.getOrNull()
            team != null && team.sport.equals(sport, true) && listOf(
                SportsText.conservativeTeamKey(home, sport),
                SportsText.conservativeTeamKey(away, sport)
            ).contains(SportsText.conservativeTeamKey(team.name, sport))
        }
    }

    /**
     * Check-and-set: the first call for a key and start pair records it and returns false, and
     * every later call returns true. A new startUnix gets a fresh entry.
     */
    fun delivered(key: String, startUnix: Long): Boolean {
        val deliveredKey = key("delivered:$key:$startUnix")
        if (store.getBoolean(deliveredKey, false)) return true
        store.edit { putBoolean(deliveredKey, true) }
        return false
    }

    fun schedule(event: SportsEvent) {
        val dataKey = key("event_data:${event.key}")
        val startUnix = event.startUnix
        // Only upcoming, still-open events that match a rule get an alert.
        if (!wanted(event) ||
            startUnix == null ||
            event.status in setOf(SportsStatus.FINISHED, SportsStatus.CANCELLED, SportsStatus.POSTPONED) ||
            startUnix <= System.currentTimeMillis() / 1_000L
        ) {
            // A stored snapshot means the event was scheduled before, so only then is there a job
            // to cancel.
            if (store.contains(dataKey)) {
                WorkManager.getInstance(context).cancelUniqueWork(workName(event.key))
                store.edit { remove(dataKey) }
            }
            return
        }
        // id is overwritten with event.key and the real id is kept as eventId. restoreSchedules
        // reverses this swap.
        val snapshot = Gson().toJsonTree(event).asJsonObject.apply {
            addProperty("eventId", event.id)
            addProperty("id", event.key)
            addProperty("key", event.key)
        }
        val transferable = JsonObject()
        // Only the listed fields are copied, and any field missing from the snapshot is skipped.
        listOf("id", "eventId", "key", "title", "sport", "league", "leagueId", "date", "startUnix", "home", "away", "homeId", "awayId", "status", "statusText", "source").forEach { field ->
            snapshot.get(field)?.let { transferable.add(field, it) }
        }
        store.edit { putString(dataKey, transferable.toString()) }
        // Example: start at 10:00, lead 15 and now 09:00 give a 45-minute delay. Inside the lead
        // window the delay goes negative and is raised to 0, so the job runs at once.
        val delay = (startUnix * 1_000L) - (getLeadMinutes() * 60_000L) - System.currentTimeMillis()
        val request = OneTimeWorkRequestBuilder<SportsAlertWorker>()
            .setInitialDelay(delay.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setInputData(workDataOf(
                "profile" to profile,
                "id" to event.id,
                "key" to event.key,
                "title" to event.title,
                "start" to startUnix,
                "home" to event.homeId,
                "away" to event.awayId,
                "home_name" to event.home,
                "away_name" to event.away,
                "league" to event.leagueId,
                "sport" to event.sport,
                "lead" to getLeadMinutes()
            ))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(workName(event.key), ExistingWorkPolicy.REPLACE, request)
    }

    fun restoreSchedules() {
        // Only string values under this profile's event_data prefix are replayed, and only those
        // that SportsPortablePreferences.owns accepts.
        store.all.filterKeys { it.startsWith(key("event_data:")) && SportsPortablePreferences.owns(context, it, profile) }.values.filterIsInstance<String>().forEach { stored ->
            runCatching {
                val root = JsonParser.parseString(stored).asJsonObject
                val event = Gson().fromJson(root, SportsEvent::class.java)
                val id = root.get("eventId").asString
                // The real event id comes back from eventId, because the snapshot's id field holds
                // the key.
                schedule(event.copy(id = id))
            }
        }
        refreshRules()
    }

    fun refreshRules() {
        val name = "sports-alert-refresh:$profile"
        // The periodic refresh runs only while a team, league or sport rule exists. Event-only
        // rules rely on their one-time jobs.
        if (listOf("team", "league", "sport").any { values(it).isNotEmpty() }) {
            val request = PeriodicWorkRequestBuilder<SportsAlertRefreshWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf("profile" to profile))
                .build()
            // KEEP leaves an existing periodic job and its timing alone on repeated calls.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request)
        } else WorkManager.getInstance(context).cancelUniqueWork(name)
    }
}
