/*
 * Stores and restores per-profile Sports settings in two SharedPreferences files, "sports_hub" for
 * hub choices and "sports_alerts" for reminders, with every key prefixed by the profile name and a
 * colon. A JSON object goes through validate and then apply, which writes string sets, flags, the
 * quality priority, team records and reminder events. snapshot reads the same keys back into an
 * object of that shape and fills in defaults. The companion's owns decides which keys belong to a
 * profile, and remove and rename use it to clear or move that profile's keys.
 */
package tv.mitalin.iptv.data.sports

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * An instance is bound to one profile, and each key it reads or writes goes through key, so
 * different profiles keep their values under different keys.
 */
class SportsPortablePreferences(private val context: Context, private val profile: String) {
    private val prefs = context.getSharedPreferences("sports_hub", Context.MODE_PRIVATE)
    private val alerts = context.getSharedPreferences("sports_alerts", Context.MODE_PRIVATE)

    /**
     * For profile "Kids" and name "teams" this gives "Kids:teams"; owns relies on this colon
     * separator.
     */
    private fun key(name: String) = "$profile:$name"

    /**
     * validate runs first, so a malformed object throws before either file is edited. Only fields
     * present in the object are written, except that this profile's stored reminder events are
     * always cleared and replaced.
     */
    fun apply(value: JsonObject) {
        validate(value)
        prefs.edit().apply {
            sets.forEach { name ->
                val element = value[name]
                // A present array replaces the whole stored set rather than merging with it.
                if (element?.isJsonArray == true) putStringSet(key(name), readStrings(element.asJsonArray))
            }
            value["hide_scores"]?.let { putBoolean(key("hide_scores"), it.asBoolean) }
            value["channel_quality_priority"]?.let {
                val priority = it.takeIf { element -> element.isJsonPrimitive && element.asJsonPrimitive.isString }?.asString
                if (priority != null && priority in listOf("4K_FIRST", "FHD_FIRST", "HD_FIRST", "SD_FIRST")) putString(key("channel_quality_priority"), priority)
            }
            // Each team is stored as its full JSON text under "team:<id>". Older team records
            // missing from this array are kept, but snapshot only returns those whose id is in the
            // teams set.
            value["team_data"]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { element ->
                val item = element.asJsonObject
                val id = item["id"]?.asString.orEmpty()
                if (id.isNotBlank()) putString(key("team:$id"), item.toString())
            }
            // A failed commit throws here, before the reminders file is edited, so the two files
            // can end up out of step.
            check(commit()) { "Could not save Sports preferences." }
        }
        // This edit runs only after the hub commit has succeeded; if this second commit fails, the
        // hub changes stay saved.
        alerts.edit().apply {
            alertSets.forEach { suffix ->
                val element = value["alert_$suffix"]
                if (element?.isJsonArray == true) putStringSet(key(suffix), readStrings(element.asJsonArray))
            }
            value["alert_lead"]?.let { putInt(key("lead"), it.asInt.coerceIn(0, 120)) }
            // All event records of this profile are removed before the new list is written, so
            // events missing from alert_events are dropped. owns keeps the keys of another profile
            // whose name happens to start with this prefix.
            alerts.all.keys.filter { it.startsWith(key("event_data:")) && owns(context, it, profile) }.forEach { remove(it) }
            value["alert_events"]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { element ->
                val item = element.asJsonObject
                val id = item["id"]?.asString.orEmpty()
                // The record is keyed by its "key" field when present, else by its id, so two
                // entries with the same key leave only the last one.
                if (id.isNotBlank()) putString(key("event_data:${item["key"]?.asString ?: id}"), item.toString())
            }
            check(commit()) { "Could not save Sports reminders." }
        }
    }

    /**
     * Builds the same shape that apply accepts. Sets come out sorted, and missing values fall back
     * to false, "4K_FIRST" and 15. Stored JSON that fails to parse is skipped instead of thrown.
     */
    fun snapshot(): JsonObject {
        fun strings(values: Set<String>) = JsonArray().also { array -> values.sorted().forEach(array::add) }
        return JsonObject().apply {
            sets.forEach { add(it, strings(prefs.getStringSet(key(it), emptySet()) ?: emptySet())) }
            addProperty("hide_scores", prefs.getBoolean(key("hide_scores"), false))
            // A stored blank value also becomes "4K_FIRST".
            addProperty("channel_quality_priority", prefs.getString(key("channel_quality_priority"), "4K_FIRST").orEmpty().ifBlank { "4K_FIRST" })
            alertSets.forEach { add("alert_$it", strings(alerts.getStringSet(key(it), emptySet()) ?: emptySet())) }
            addProperty("alert_lead", alerts.getInt(key("lead"), 15))
            // Teams are emitted in sorted id order and only for ids in the teams set, copying just
            // the listed fields. A record whose own id differs from the id in its key is dropped.
            add("team_data", JsonArray().also { array ->
                (prefs.getStringSet(key("teams"), emptySet()) ?: emptySet()).sorted().forEach { id ->
                    runCatching { JsonParser.parseString(prefs.getString(key("team:$id"), "")).asJsonObject }.getOrNull()?.let { source ->
                        JsonObject().also { team ->
                            listOf("id", "name", "alternate", "badge", "sport", "leagueId", "country", "source", "alternateIds").forEach { name ->
                                source[name]?.let { team.add(name, it) }
                            }
                        }.takeIf { it["id"]?.asString == id }?.let(array::add)
                    }
                }
            })
            // Reminders come out in key order and only when startUnix, in seconds, is later than
            // now. A missing startUnix counts as 0 and is left out.
            add("alert_events", JsonArray().also { array ->
                alerts.all.toSortedMap().filterKeys { it.startsWith(key("event_data:")) && owns(context, it, profile) }
                    .values.filterIsInstance<String>()
                    .forEach { encoded -> runCatching { JsonParser.parseString(encoded).asJsonObject }.getOrNull()?.takeIf { (it["startUnix"]?.asLong ?: 0L) > System.currentTimeMillis() / 1_000L }?.let(array::add) }
            })
        }
    }

    companion object {
        /**
         * Each name is both the JSON field and the key suffix in "sports_hub".
         */
        val sets = listOf("teams", "followed_canonical_teams", "followed_leagues", "leagues", "sports", "hidden_leagues", "hidden_sports")
        /**
         * In JSON these fields carry an "alert_" prefix, as in "alert_team", but they are stored
         * under the bare suffix, as in "Kids:team".
         */
        val alertSets = listOf("team", "league", "sport", "event")

        /**
         * Duplicate strings collapse into one set entry.
         */
        private fun readStrings(array: JsonArray) = array.map(JsonElement::getAsString).toSet()

        /**
         * The starting object has no channel_quality_priority, which snapshot would report as
         * "4K_FIRST".
         */
        fun defaults() = JsonObject().apply {
            sets.forEach { add(it, JsonArray()) }
            alertSets.forEach { add("alert_$it", JsonArray()) }
            addProperty("hide_scores", false)
            addProperty("alert_lead", 15)
            add("team_data", JsonArray())
            add("alert_events", JsonArray())
        }

        /**
         * A key is owned only if it starts with "profile:", no longer listed profile claims it,
         * and its remainder is a known Sports name or prefix. Any other key in these files reports
         * false. The profile list falls back to {"Default"} when none is stored.
         */
        internal fun owns(context: Context, key: String, profile: String): Boolean {
            val profiles = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getStringSet("profiles_list", setOf("Default")) ?: emptySet()
            // A key of a longer profile whose name begins with this one belongs to that profile.
            if (profiles.any { other -> other != profile && other.length > profile.length && key.startsWith("$other:") }) return false
            if (!key.startsWith("$profile:")) return false
            // For profile "A" and key "A:team:42", name is "team:42", which matches the "team:"
            // prefix.
            val name = key.removePrefix("$profile:")
            return name in sets + alertSets + listOf("lead", "hide_scores", "channel_quality_priority", "time_zone", "compact_scores", "supplemental_live_feeds", "quick_sports") ||
                listOf("team:", "team_canonical:", "end:", "event_data:", "delivered:").any(name::startsWith)
        }

        /** Removes every Sports setting, team, reminder, and delivery marker owned by [profile]. */
        fun remove(context: Context, profile: String) {
            // Each file is committed on its own; a failed commit throws before the second file is
            // processed.
            listOf("sports_hub", "sports_alerts").forEach { name ->
                val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                preferences.edit().apply {
                    preferences.all.keys.filter { owns(context, it, profile) }.forEach { remove(it) }
                    check(commit())
                }
            }
        }

        /** Moves every Sports value owned by [old] to [new]. */
        fun rename(context: Context, old: String, new: String) {
            listOf("sports_hub", "sports_alerts").forEach { name ->
                val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                preferences.edit().apply {
                    preferences.all.filterKeys { owns(context, it, old) }.forEach { (key, value) ->
                        val renamed = "$new:${key.removePrefix("$old:")}"
                        when (value) {
                            is String -> putString(renamed, value)
                            is Boolean -> putBoolean(renamed, value)
                            is Int -> putInt(renamed, value)
                            is Long -> putLong(renamed, value)
                            is Set<*> -> putStringSet(renamed, value.filterIsInstance<String>().toSet())
                        }
                        // The old key is removed in the same commit that writes the copy.
                        remove(key)
                    }
                    check(commit())
                }
            }
        }

        /**
         * Each require throws IllegalArgumentException at the first broken rule. The object may
         * hold only known fields, and each selection array may have at most 2,000 strings of up to
         * 512 characters.
         */
        fun validate(value: JsonObject) {
            val arrays = sets + alertSets.map { "alert_$it" }
            require(value.keySet().all { it in arrays + listOf("hide_scores", "alert_lead", "channel_quality_priority", "team_data", "alert_events") }) { "Unknown Sports preference." }
            arrays.forEach { name -> value[name]?.let { require(it.isJsonArray && it.asJsonArray.size() <= 2_000 && it.asJsonArray.all { item -> item.isJsonPrimitive && item.asJsonPrimitive.isString && item.asString.length <= 512 }) { "Invalid Sports selection." } } }
            value["hide_scores"]?.let { require(it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) }
            value["channel_quality_priority"]?.let { require(it.isJsonPrimitive && it.asJsonPrimitive.isString && it.asString in listOf("4K_FIRST", "FHD_FIRST", "HD_FIRST", "SD_FIRST")) }
            // The % 1 check rejects fractions such as 15.5, which asInt would otherwise truncate
            // to 15.
            value["alert_lead"]?.let { lead -> require(lead.isJsonPrimitive && lead.asJsonPrimitive.isNumber && lead.asDouble % 1 == 0.0 && lead.asInt in 0..120) }
            listOf("team_data", "alert_events").forEach { name ->
                value[name]?.let { array ->
                    require(array.isJsonArray && array.asJsonArray.size() <= 1_000)
                    array.asJsonArray.forEach { element ->
                        require(element.isJsonObject && element.asJsonObject["id"]?.isJsonPrimitive == true && element.asJsonObject["id"].asJsonPrimitive.isString)
                        val allowed = if (name == "team_data") listOf("id", "name", "alternate", "badge", "sport", "leagueId", "country", "source", "alternateIds")
                        else listOf("id", "eventId", "key", "title", "sport", "league", "leagueId", "date", "startUnix", "home", "away", "homeId", "awayId", "status", "statusText", "source")
                        // Any field outside the allowed list fails the whole object.
                        require(element.asJsonObject.keySet().all { it in allowed })
                        element.asJsonObject.entrySet().forEach { (field, child) ->
                            when (field) {
                                "alternateIds" -> require(child.isJsonArray && child.asJsonArray.size() <= 32 && child.asJsonArray.all { it.isJsonPrimitive && it.asJsonPrimitive.isString && it.asString.length <= 512 })
                                "startUnix" -> require(child.isJsonPrimitive && child.asJsonPrimitive.isNumber && child.asDouble % 1 == 0.0 && child.asLong in 1..253_402_300_799)
                                else -> require(child.isJsonPrimitive && child.asJsonPrimitive.isString && child.asString.length <= 2_048)
                            }
                        }
                        // Every event field in the allowed list is also required, while a team may
                        // leave out alternate, badge, leagueId, country and alternateIds.
                        val required = if (name == "team_data") listOf("id", "name", "sport", "source")
                        else listOf("id", "eventId", "key", "title", "date", "sport", "league", "leagueId", "home", "away", "homeId", "awayId", "status", "statusText", "source", "startUnix")
                        required.forEach { require(element.asJsonObject.has(it)) }
                        // status must exactly match the name of a SportsStatus constant.
                        if (name == "alert_events") require(element.asJsonObject["status"].asString in SportsStatus.entries.map { status -> status.name })
                    }
                }
            }
        }
    }
}
