package tv.mitalin.iptv.data.sports

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Fail-closed parser for a carrier-data payload. A payload that is not a JSON object
 * with a `schemaVersion` of at least 1 yields null. Patterns are compiled only
 * through [SportsRegexGuard]; an invalid pattern keeps the bundled one and is reported
 * in [SportsCarrierData.rejected]. Absent fields fall back to the bundled defaults.
 *
 * A `leagues` array replaces the bundled league list. A league's rule is accepted only
 * if its term fields are string arrays, at least one of `leagueIds`, `nameEquals`,
 * `nameContains` or `sports` is non-empty, no `nameEquals` or `nameContains` term is
 * blank, and `broadcasters` is a non-empty array of `{ name, country }` objects where
 * every name is non-empty after trimming and within the length cap, and every country
 * is a two-to-three-letter code. A rejected rule is reported per index in
 * [SportsCarrierData.rejected]; if its id names a bundled rule, that bundled rule is
 * kept in its place. Repeated ids are reported and dropped.
 */
object SportsCarrierParser {
    fun parse(
        json: String,
        bundled: SportsCarrierData = SportsCarrierData.BUNDLED,
    ): SportsCarrierData? {
        val root = runCatching { JsonParser.parseString(json) }.getOrNull() ?: return null
        if (!root.isJsonObject) return null
        val obj = root.asJsonObject
        val schemaVersion = obj.longOrNull("schemaVersion") ?: return null
        if (schemaVersion < 1) return null
        // Any exception while building turns the whole payload into null rather than a partial
        // result.
        return runCatching {
            // Insertion order keeps rejections in payload order.
            val rejected = linkedMapOf<String, String>()
            val patterns = obj.get("patterns")?.takeIf { it.isJsonObject }?.asJsonObject
            SportsCarrierData(
                version = obj.longOrNull("version") ?: 0L,
                leagues = parseLeagues(obj.get("leagues"), bundled.leagues, rejected),
                sportsNetwork = single(patterns, "sportsNetwork", bundled.sportsNetwork, rejected),
                canadianFootballNetworks =
                    single(patterns, "canadianFootballNetworks", bundled.canadianFootballNetworks, rejected),
                specificNetworks =
                    regexMap(patterns, "specificNetworks", bundled.specificNetworks, rejected),
                unrelatedSportKeywords =
                    regexMap(patterns, "unrelatedSportKeywords", bundled.unrelatedSportKeywords, rejected),
                whiparound = regexMap(patterns, "whiparound", bundled.whiparound, rejected),
                rejected = rejected,
            )
        }.getOrNull()
    }

    private fun parseLeagues(
        el: JsonElement?,
        bundled: List<SportsLeagueRule>,
        rejected: MutableMap<String, String>,
    ): List<SportsLeagueRule> {
        if (el == null) return bundled // field absent — not a rejection
        if (!el.isJsonArray) {
            rejected["leagues"] = "not an array"
            return bundled
        }
        val bundledById = bundled.associateBy { it.id }
        val merged = mutableListOf<SportsLeagueRule>()
        val seen = HashSet<String>()
        // The payload list replaces the bundled one, so bundled rules it does not name are dropped
        // and an empty array yields no rules. Once MAX_LEAGUES rules are merged, the remaining
        // entries are skipped without being reported.
        el.asJsonArray.forEachIndexed { index, e ->
            if (merged.size >= MAX_LEAGUES) return@forEachIndexed
            // The authored id is read even when the rest of the rule does not validate.
            val authoredId = e.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("id")?.let(::stringOrNull)?.trim()
            // An exception from parseRule is treated the same as a null return: the rule is
            // invalid.
            val parsed = runCatching { parseRule(e) }.getOrNull()
            if (parsed != null && seen.add(parsed.id)) {
                merged += parsed
            } else if (parsed != null) {
                rejected["leagues[$index]"] = "duplicate id ${parsed.id}"
            } else {
                rejected["leagues[$index]"] = "invalid" + (authoredId?.let { " ($it)" } ?: "")
                // An invalid rule falls back to the bundled rule with the same id, if any.
                val stale = authoredId?.let { bundledById[it] }
                // An id already taken is not added again. Example: [invalid "nfl", valid "nfl"]
                // keeps the bundled nfl rule and reports index 1 as a duplicate.
                if (stale != null && seen.add(stale.id)) merged += stale
            }
        }
        return merged
    }

    private fun parseRule(e: JsonElement): SportsLeagueRule? {
        if (!e.isJsonObject) return null
        val o = e.asJsonObject
        val id = o.get("id")?.let(::stringOrNull)?.trim() ?: return null
        if (id.isEmpty() || id.length > MAX_TEXT) return null
        val leagueIds = o.terms("leagueIds") ?: return null
        val nameEquals = o.terms("nameEquals") ?: return null
        val nameContains = o.terms("nameContains") ?: return null
        val nameSports = o.terms("nameSports") ?: return null
        val sports = o.terms("sports") ?: return null
        // A rule with only nameSports does not pass; it still needs one of the other four fields.
        if (leagueIds.isEmpty() && nameEquals.isEmpty() && nameContains.isEmpty() && sports.isEmpty()) {
            return null
        }
        // Blank name terms would match any row name.
        if (nameContains.any { it.isBlank() }) return null
        if (nameEquals.any { it.isBlank() }) return null
        val broadcasts = o.get("broadcasters")
            ?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        if (broadcasts.size() == 0 || broadcasts.size() > MAX_BROADCASTERS) return null
        // The returns inside map are non-local because map is inline, so one bad broadcaster
        // rejects the whole rule.
        val broadcasters = broadcasts.map { b ->
            if (!b.isJsonObject) return null
            val bo = b.asJsonObject
            // Non-string values are rejected, not coerced.
            val network = bo.get("name")?.let(::stringOrNull)?.trim() ?: return null
            val country = bo.get("country")?.let(::stringOrNull)?.trim() ?: return null
            // Lengths are measured after trimming.
            if (network.isEmpty() || network.length > MAX_TEXT) return null
            val normalizedCountry = country.uppercase()
            // uppercase() is locale-independent, and isLetter also accepts non-ASCII letters.
            // Example: " us " becomes "US".
            if (normalizedCountry.length !in 2..3 || !normalizedCountry.all { it.isLetter() }) return null
            SportsBroadcast(network, normalizedCountry)
        }
        // leagueIds, nameSports and sports are lowercased and trimmed, while nameEquals and
        // nameContains keep their case and spacing.
        return SportsLeagueRule(
            id,
            leagueIds.map { it.lowercase().trim() },
            nameEquals,
            nameContains,
            nameSports.map { it.lowercase().trim() },
            sports.map { it.lowercase().trim() },
            broadcasters,
        )
    }

    private fun single(
        patterns: JsonObject?,
        key: String,
        bundled: Regex,
        rejected: MutableMap<String, String>,
    ): Regex {
        val el = patterns?.get(key) ?: return bundled // absent — not a rejection
        // A string identical to the bundled pattern returns the existing Regex without passing
        // through SportsRegexGuard.
        if (stringOrNull(el) == bundled.pattern) return bundled // unchanged
        val (compiled, why) = SportsRegexGuard.check(stringOrNull(el))
        if (compiled == null) rejected["patterns.$key"] = why ?: "invalid"
        return compiled ?: bundled
    }

    private fun regexMap(
        patterns: JsonObject?,
        key: String,
        bundled: Map<String, Regex>,
        rejected: MutableMap<String, String>,
    ): Map<String, Regex> {
        val el = patterns?.get(key) ?: return bundled // absent — not a rejection
        if (!el.isJsonObject) {
            rejected["patterns.$key"] = "not an object"
            return bundled
        }
        // The payload overlays the bundled map. Names it omits stay, a valid entry adds or
        // replaces, null removes, and a rejected entry leaves the bundled value. Names are
        // lowercased and trimmed, so "NFL " overrides "nfl". Empty or overlong names are skipped
        // without being reported.
        val out = LinkedHashMap(bundled)
        el.asJsonObject.entrySet().forEach { (rawName, value) ->
            val name = rawName.lowercase().trim()
            if (name.isEmpty() || name.length > MAX_TEXT) return@forEach
            if (value.isJsonNull) {
                out.remove(name) // null disables a named overlay
                return@forEach
            }
            // Unchanged pattern needs no recompile.
            val prior = bundled[name]
            if (prior != null && stringOrNull(value) == prior.pattern) return@forEach
            val (compiled, why) = SportsRegexGuard.check(stringOrNull(value))
            if (compiled != null) out[name] = compiled else rejected["patterns.$key.$name"] = why ?: "invalid"
        }
        return out
    }

    private fun stringOrNull(el: JsonElement): String? =
        if (el.isJsonPrimitive && el.asJsonPrimitive.isString) el.asString else null

    private fun JsonObject.longOrNull(key: String): Long? {
        val el = get(key) ?: return null
        return if (el.isJsonPrimitive && el.asJsonPrimitive.isNumber) {
            // toLong drops any fraction, so 1.9 reads as 1.
            runCatching { el.asJsonPrimitive.asBigDecimal.toLong() }.getOrNull()
        } else {
            null
        }
    }

    /** Null = invalid (a non-array or non-string element makes the rule invalid). */
    private fun JsonObject.terms(key: String): List<String>? {
        val el = get(key) ?: return emptyList() // field absent — fine, no terms
        // A JSON null counts the same as an absent field.
        if (el.isJsonNull) return emptyList()
        // More than MAX_TERMS terms invalidates the rule rather than being truncated.
        if (!el.isJsonArray || el.asJsonArray.size() > MAX_TERMS) return null
        val out = mutableListOf<String>()
        el.asJsonArray.forEach { term ->
            val value = stringOrNull(term) ?: return null
            if (value.length > MAX_TEXT) return null
            out += value
        }
        return out
    }

    private const val MAX_LEAGUES = 500
    private const val MAX_BROADCASTERS = 200
    private const val MAX_TERMS = 100
    private const val MAX_TEXT = 200
}
