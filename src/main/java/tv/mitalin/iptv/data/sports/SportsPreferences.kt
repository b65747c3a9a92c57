/*
 * Persists sports-hub settings in one private SharedPreferences file, with nearly every key scoped
 * to the active profile through profileKey, so each profile keeps its own interests, quick bar,
 * match end dates and channel overrides. Set-valued interests are read as copies and rewritten
 * whole on each toggle, and most interest writers then call SportsProfileSync.changed. Teams are
 * followed both by id and by name keys: toggleTeam derives names from teams stored earlier by
 * rememberTeam, which is why the SportsTeam overload remembers before toggling. followingSnapshot
 * bundles ids and names into Following so many events can be matched against one read of
 * preferences.
 */
package tv.mitalin.iptv.data.sports

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import java.util.TimeZone
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.model.Channel

class SportsPreferences(private val context: Context) {
    private val prefs = context.getSharedPreferences("sports_hub", Context.MODE_PRIVATE)
    private val profileManager = ProfileRepository(context)

    // Settings are stored per profile, prefixed with the active profile.
    private fun profileKey(key: String) = "${profileManager.getActiveProfile()}:$key"

    /**
     * Stored under a shared, unprefixed key, so one API key serves every profile; a blank stored
     * value reads as a fixed built-in default.
     */
    var apiKey: String
        get() {
            val stored = SecureStringStore.decrypt(context, prefs.getString("api_key", ""))
            return stored.ifBlank { "123" }
        }
        set(value) {
            val key = value.trim()
            // Empty clears the key; anything else must be 1 to 128 letters, digits, underscores or
            // hyphens, so "my key" throws IllegalArgumentException.
            require(key.isEmpty() || key.matches(Regex("[A-Za-z0-9_-]{1,128}"))) { "Enter a valid API key." }
            val encoded = SecureStringStore.encrypt(context, key)
            // A non-empty key is saved only when the encoded result carries the "enc:" prefix;
            // otherwise the setter throws before writing and the old key stays.
            require(key.isEmpty() || encoded.startsWith("enc:")) { "Secure key storage is unavailable on this device." }
            prefs.edit { putString("api_key", encoded) }
        }
    var hideScores: Boolean
        get() = prefs.getBoolean(profileKey("hide_scores"), false)
        set(value) {
            prefs.edit { putBoolean(profileKey("hide_scores"), value) }
            SportsProfileSync.changed(context)
        }

    var compactScores: Boolean
        get() = prefs.getBoolean(profileKey("compact_scores"), false)
        set(value) = prefs.edit { putBoolean(profileKey("compact_scores"), value) }

    var enableSupplementalLiveFeeds: Boolean
        get() = prefs.getBoolean(profileKey("supplemental_live_feeds"), true)
        set(value) = prefs.edit { putBoolean(profileKey("supplemental_live_feeds"), value) }

    var timeZoneId: String
        get() = prefs.getString(profileKey("time_zone"), "") ?: ""
        set(value) {
            // Empty means use the device zone; any other value must be a known TimeZone id such as
            // "Europe/London", or the setter throws.
            require(value.isEmpty() || value in TimeZone.getAvailableIDs())
            prefs.edit { putString(profileKey("time_zone"), value) }
        }

    val timeZone: TimeZone
        get() = timeZoneId.takeIf { it.isNotEmpty() }?.let(TimeZone::getTimeZone) ?: TimeZone.getDefault()

    /**
     * Copies the stored set because sets returned by getStringSet must not be modified in place; a
     * missing key gives an empty set.
     */
    private fun set(key: String): Set<String> = prefs.getStringSet(profileKey(key), emptySet())?.toSet().orEmpty()
    fun savedSports(): Set<String> = set("sports")
    fun followedTeamIds(): Set<String> = set("teams")
    fun followedLeagueIds(): Set<String> = set("followed_leagues")
    fun savedLeagueIds(): Set<String> = set("leagues")
    fun hiddenSports(): Set<String> = set("hidden_sports")
    fun hiddenLeagueIds(): Set<String> = set("hidden_leagues")
    /**
     * Hidden sports and hidden leagues do not count as interests.
     */
    fun hasPersonalisedInterests(): Boolean = followedTeamIds().isNotEmpty() || followedLeagueIds().isNotEmpty() || savedLeagueIds().isNotEmpty() || savedSports().isNotEmpty()

    fun toggleSport(name: String) = toggle("sports", name)
    fun toggleTeam(teamId: String) {
        if (teamId.isBlank()) return
        val ids = set("teams").toMutableSet()
        // add returns false when the id is already present, so the same call removes it; toggling
        // "42" twice leaves the set as it was.
        if (!ids.add(teamId)) ids.remove(teamId)
        // Only ids stored earlier by rememberTeam contribute name keys; other ids stay followed by
        // id alone. Names are rebuilt from the whole set each time, so unfollowing a team also
        // drops its names.
        val followedTeams = ids.mapNotNull(::rememberedTeam)
        val canonical = followedTeams.flatMap { listOf(it.canonicalKey, SportsText.conservativeTeamKey(it.name, it.sport)) }.toSet()
        prefs.edit { putStringSet(profileKey("teams"), ids).putStringSet(profileKey("followed_canonical_teams"), canonical) }
        SportsProfileSync.changed(context)
    }
    fun toggleTeam(team: SportsTeam) {
        // Must run before the id toggle so rememberedTeam can find this team when canonical names
        // are rebuilt.
        rememberTeam(team)
        toggleTeam(team.id)
    }

    fun follows(teamId: String): Boolean = teamId.isNotEmpty() && teamId in followedTeamIds()

    /**
     * Checks the id first, then either name key, so the same team seen under a different or empty
     * id still counts as followed.
     */
    fun follows(team: SportsTeam): Boolean {
        if (team.id.isNotEmpty() && follows(team.id)) return true
        val following = followingSnapshot()
        return team.canonicalKey in following.names ||
            SportsText.conservativeTeamKey(team.name, team.sport) in following.names
    }

    fun follows(event: SportsEvent): Boolean = followingSnapshot().follows(event)

    internal fun followingSnapshot(): Following {
        val rawNames = set("followed_canonical_teams")
        // Entries without a sport prefix also match their cricket key.
        val names = rawNames.flatMap { candidate ->
            if (':' !in candidate) listOf(candidate, SportsText.conservativeTeamKey(candidate, "Cricket"))
            else listOf(candidate)
        }.toSet()
        return Following(followedTeamIds(), followedLeagueIds(), names)
    }
    fun toggleFollowLeague(id: String) = toggle("followed_leagues", id)
    fun toggleLeague(id: String) = toggle("leagues", id)
    fun toggleSportVisibility(name: String) = toggle("hidden_sports", name)
    fun toggleLeagueVisibility(id: String) = toggle("hidden_leagues", id)

    /**
     * Whole-set read-modify-write inside one edit; calling it twice with the same id restores the
     * original set.
     */
    private fun toggle(key: String, id: String) {
        prefs.edit {
            val values = set(key).toMutableSet()
            if (!values.add(id)) values.remove(id)
            putStringSet(profileKey(key), values)
        }
        SportsProfileSync.changed(context)
    }

    fun rememberTeam(team: SportsTeam) {
        // Teams without an id are not stored; named teams are written twice, by id for
        // rememberedTeam and by canonical key.
        if (team.id.isBlank()) return
        val encoded = gson.toJson(team)
        prefs.edit {
            putString(profileKey("team:${team.id}"), encoded)
            if (team.name.isNotBlank()) putString(profileKey("team_canonical:${team.canonicalKey}"), encoded)
        }
    }

    /**
     * A missing entry or unparsable JSON yields null instead of throwing.
     */
    fun rememberedTeam(id: String): SportsTeam? = try { prefs.getString(profileKey("team:$id"), null)?.let { gson.fromJson(it, SportsTeam::class.java) } } catch (_: Exception) { null }

    fun quickBarSports(): List<String> {
        // Once a custom value exists, even an empty one, it replaces the defaults, so an empty
        // saved string gives an empty bar.
        if (!hasCustomQuickBarSports()) return DEFAULT_QUICK_BAR_SPORTS
        val raw = prefs.getString(profileKey("quick_sports"), "").orEmpty()
        // Pipe-separated entries are trimmed, normalised to display names, deduplicated with
        // sameSport keeping the first, then capped; four distinct saved sports read back as the
        // first three.
        val sports = if (raw.isBlank()) emptyList() else raw.split('|').asSequence()
            .map { it.trim() }
            .filter(String::isNotEmpty)
            .map { SportsText.sportDisplayName(it) }
            .fold(mutableListOf<String>()) { list, sport ->
                if (list.none { SportsText.sameSport(it, sport) }) list += sport
                list
            }
        return sports.take(MAX_QUICK_BAR_SPORTS)
    }

    fun hasCustomQuickBarSports(): Boolean = prefs.contains(profileKey("quick_sports"))

    fun setQuickBarSports(sports: List<String>) {
        // Same normalisation as quickBarSports so saved and read lists agree; an empty list stores
        // an empty string, which still counts as custom.
        val value = sports.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { SportsText.sportDisplayName(it) }
            .fold(mutableListOf<String>()) { list, sport ->
                if (list.none { SportsText.sameSport(it, sport) }) list += sport
                list
            }
            .take(MAX_QUICK_BAR_SPORTS)
            .joinToString("|")
        prefs.edit { putString(profileKey("quick_sports"), value) }
    }

    /**
     * Removing the key makes quickBarSports return the defaults again.
     */
    fun resetQuickBarSports() = prefs.edit { remove(profileKey("quick_sports")) }

    fun matchEnd(key: String): String? = prefs.getString(profileKey("end:$key"), null)
    fun withMatchDates(event: SportsEvent): SportsEvent {
        // Events without a saved end date are returned unchanged.
        val manualEnd = matchEnd(event.key) ?: return event
        return event.copy(endDate = manualEnd, progress = "manual multi day")
    }

    fun setMatchEnd(key: String, end: String?) {
        // Only the digit pattern is checked, four, two and two digits with hyphens, not whether
        // the date exists; null clears the saved end.
        require(end == null || end.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        prefs.edit { if (end == null) remove(profileKey("end:$key")) else putString(profileKey("end:$key"), end) }
    }

    /**
     * A missing entry or unparsable JSON yields null.
     */
    fun manualChannelOverride(eventKey: String): Channel? = try {
        prefs.getString(profileKey("ch_override:$eventKey"), null)?.let { gson.fromJson(it, Channel::class.java) }
    } catch (_: Exception) { null }

    fun setManualChannelOverride(eventKey: String, channel: Channel?) {
        // Blank event keys are ignored, so no override is stored under an empty key.
        if (eventKey.isBlank()) return
        prefs.edit {
            if (channel == null) remove(profileKey("ch_override:$eventKey"))
            else putString(profileKey("ch_override:$eventKey"), gson.toJson(channel))
        }
    }

    /**
     * Missing or blank values read as "4K_FIRST"; the setter stores any string unchecked.
     */
    var channelQualityPriority: String
        get() = prefs.getString(profileKey("channel_quality_priority"), "4K_FIRST").orEmpty().ifBlank { "4K_FIRST" }
        set(value) {
            prefs.edit { putString(profileKey("channel_quality_priority"), value) }
            SportsProfileSync.changed(context)
        }

    companion object {
        /**
         * Applied both when saving and when reading the quick bar.
         */
        const val MAX_QUICK_BAR_SPORTS = 3
        val DEFAULT_QUICK_BAR_SPORTS = listOf("Football", "Basketball", "Cricket")
        private val gson = Gson()
    }

    /**
     * Holds followed team ids, followed league ids and expanded name keys from one read of
     * preferences.
     */
    data class Following(
        val teams: Set<String>,
        val leagues: Set<String>,
        val names: Set<String>
    ) {
        /**
         * An event is followed when either side is a followed team or its non-empty league id is
         * followed.
         */
        fun follows(event: SportsEvent): Boolean = followsTeam(event) ||
            event.leagueId.isNotEmpty() && event.leagueId in leagues

        /**
         * Empty ids never match; name checks try canonical identity and the conservative key for
         * both home and away, and are skipped when no names are stored.
         */
        fun followsTeam(event: SportsEvent): Boolean = (event.homeId.isNotEmpty() && event.homeId in teams) ||
            event.awayId.isNotEmpty() && event.awayId in teams ||
            names.isNotEmpty() && (
                SportsText.canonicalTeamIdentity(event.home, event.sport, event.country) in names ||
                    SportsText.canonicalTeamIdentity(event.away, event.sport, event.country) in names ||
                    SportsText.conservativeTeamKey(event.home, event.sport) in names ||
                    SportsText.conservativeTeamKey(event.away, event.sport) in names
                )
    }
}
