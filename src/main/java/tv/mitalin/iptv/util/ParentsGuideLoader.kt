/*
 * Fetches a title's parents-guide JSON over HTTP and parses it with Gson. Categories are kept only
 * when they map to a known content descriptor and a non-"none" severity outvotes "none". The
 * results are ranked by severity, capped at five, turned into Warning values and cached in
 * ContentAdvisoryDefaults.cache by title id. Network or HTTP failures return an empty list without
 * caching. An unparsable body caches an empty list.
 */
package tv.mitalin.iptv.util

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/** The IO block of ImdbIdLookup: loads the guide of [titleId]; [completion] is unused. */
class ParentsGuideLoader(
    private val titleId: String,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> List<Warning> {
    override suspend fun invoke(scope: CoroutineScope): List<Warning> {
        val rawJson: String? = try {
            val request = Request.Builder().apply {
                url("https://api.guide-source.example/titles/$titleId/parentsGuide")
                header("User-Agent", "Mitalin/1.0 (Android TV)")
            }.build()
            // use closes the response whether reading the body succeeds or throws.
            ContentAdvisoryDefaults.ratingsClient.value.newCall(request).execute().use {
                if (it.isSuccessful) it.body?.string() else null
            }
        } catch (e: Exception) {
            null
        }
        if (rawJson == null) return emptyList()

        val response = runCatching {
            ContentAdvisoryDefaults.gson.fromJson(rawJson, ResponseDto::class.java)
        }.getOrNull()
        val guide = response?.parentsGuide ?: emptyList()
        
        // Categories missing from contentDescriptors are dropped. Survivors are sorted ascending
        // by their severityLevels rank, with unknown levels ranked 3, and only the first five are
        // kept.
        val significantDeviations = guide.mapNotNull { category ->
            val label = ContentAdvisoryDefaults.contentDescriptors[category.category?.uppercase() ?: ""]
            // A category counts only when its most-voted non-"none" level outvotes "none".
            val deviation: String? = if (label != null) {
                category.severityBreakdowns?.let { breakdowns ->
                    val maxNonNone = breakdowns
                        .filter { it.severityLevel?.lowercase() != "none" }
                        .maxByOrNull { it.voteCount }
                    // Only the first "none" entry counts; without one, "none" has 0 votes.
                    val noneVotes = breakdowns
                        .firstOrNull { it.severityLevel?.lowercase() == "none" }
                        ?.voteCount ?: 0
                    // With none=10, mild=4 and severe=12, severe wins because 12 > 10. If severe
                    // had 10, the tie drops the category.
                    if (maxNonNone != null && maxNonNone.voteCount > noneVotes) {
                        maxNonNone.severityLevel?.lowercase()
                    } else null
                }
            } else null
            if (label != null && deviation != null) label to deviation else null
        }.sortedBy { ContentAdvisoryDefaults.severityLevels[it.second] ?: 3 }.take(5)
        // Only the first letter is capitalized, so "moderate" becomes "Moderate".
        val warnings = significantDeviations.map { (label, severity) ->
            Warning(
                label = label,
                severity = severity.replaceFirstChar { it.uppercase() }
            )
        }
        ContentAdvisoryDefaults.cache[titleId] = warnings
        return warnings
    }
}
