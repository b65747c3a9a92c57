/*
 * Scores titles against a search query and keeps the 60 best matches in a bounded priority queue.
 * Each matching title gets a band, a distance and an increasing sequence number. It enters the
 * queue with its data source if it beats the head, which is the entry evicted when the queue is
 * full.
 */
package tv.mitalin.iptv.data

import app.vod.MetaLookup
import java.util.PriorityQueue

internal class TopTitleCollector(
    private val externalTitles: Set<String>,
    query: String
) {

    private val comparator = compareBy<ChannelRank>(MappingFunction.STREAM_ADDRESS, MappingFunction.STREAM_NAME, MappingFunction.STREAM_FLAG, MappingFunction.STREAM_EXTRA)
    private val normalizedQuery = IptvSettings.normalizeName(query)
    private val queryIndex = TitleMatcher.create(normalizedQuery)
    private val topResults = PriorityQueue<RankedMatch>(Q0.b_2(3, SourceOrderComparator(this, 1)))

    private var nextSequence = 0L

    fun offerTitle(title: String, paramsProvider: () -> Pair<String?, String?>, sourceProvider: () -> DataSourceBase) {
        val normalizedTitle = IptvSettings.normalizeName(title)
        if (normalizedTitle.isEmpty()) return

        // A hit after a space is band 1 and a hit inside a word is band 2. For the query "news" in
        // "bbc news", the hit starts at 4 after a space, giving band 1.
        val matchScore = when (val directStart = normalizedTitle.indexOf(normalizedQuery).takeIf { it >= 0 }) {
            0 -> MatchScore(band = 0, distance = 0, start = 0, length = normalizedTitle.length)

            null -> {
                // Only without a substring hit does the fuzzy matcher run, and paramsProvider is
                // called only here.
                val directMatch = queryIndex?.let { index ->
                    val (seriesNumber, episodeNumber) = paramsProvider()
                    TitleMatcher.match(index = index, title = TitleMatcher.normalize(title), allowFuzzy = true, episodeMarker = arrayOf(seriesNumber, episodeNumber))
                }
                // Last resort: a title whose key is in externalTitles gets band 3, and any other
                // title is dropped.
                directMatch ?: if (externalTitles.isNotEmpty() && externalTitles.contains(MetaLookup.titleKey(title))) {
                    MatchScore(band = 3, distance = 0, start = 0, length = normalizedTitle.length)
                } else {
                    return
                }
            }

            else -> MatchScore(
                band = if (normalizedTitle[directStart - 1] == ' ') 1 else 2,
                distance = 0,
                start = directStart,
                length = normalizedTitle.length
            )
        }

        val candidate = ChannelRank(
            band = matchScore.band,
            normalizedTitle = normalizedTitle,
            sequence = nextSequence++,
            distance = matchScore.distance
        )

        if (topResults.size == 60) {
            val rank = topResults.element().rank
            // A candidate that ties with or ranks after the head is rejected; otherwise the head
            // makes room.
            if (comparator.compare(candidate, rank) >= 0) return
            topResults.poll()
        }

        // sourceProvider is invoked only for titles that enter the queue.
        topResults.add(RankedMatch(candidate, sourceProvider()))
    }
}
