/*
 * Ranks channels against a query by substring position in normalized names, adding fuzzy title
 * scores when substring hits are scarce. Each hit gets a band and a distance. Results are sorted
 * by band, then distance, then normalized name, and cut to 1200 channels.
 */
package app.search

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ScoredChannel
import tv.mitalin.iptv.data.TitleMatcher
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

suspend fun SearchActivity.searchChannels(query: String, channels: List<Channel>): List<Channel> {
        val context = currentCoroutineContext()
        val index = currentFilterState
        val yielder = { context.ensureActive() }
        val needle = IptvSettings.normalizeName(query)
        // A query that normalizes to nothing returns no results; otherwise indexOf would match
        // every name at position 0.
        if (needle.isEmpty()) {
            return emptyList()
        }
        val scored = ArrayList<ScoredChannel>()
        channels.forEachIndexed { counter, channel ->
            // Check for cancellation every 256 channels
            if ((counter and 0xff) == 0) {
                yielder.invoke()
            }
            val normalized = IptvSettings.normalizeName(channel.name)
            val position = normalized.indexOf(needle)
            if (position >= 0) {
                // Band 0 means the name starts with the query, 1 means a space precedes it, and 2
                // means anything else. For example, query "24" in "news 24" sits at position 5
                // after a space, so it gets band 1.
                val band = when {
                    position == 0 -> 0
                    normalized[position - 1] == ' ' -> 1
                    else -> 2
                }
                scored.add(ScoredChannel(channel, band, 0, normalized))
            }
        }
        // Fall back to fuzzy matching when few substring matches were found
        if (scored.size < minOf(15, 1200)) {
            val pattern = TitleMatcher.compileQuery(needle)
            if (pattern != null) {
                channels.forEachIndexed { counter, channel ->
                    if ((counter and 0xff) == 0) {
                        yielder.invoke()
                    }
                    val normalized = IptvSettings.normalizeName(channel.name)
                    // Names that already contain the query were scored in the first pass, so they
                    // are skipped to avoid duplicates.
                    if (normalized.isNotEmpty() && !normalized.contains(needle)) {
                        val key = TitleMatcher.normalizeKey(normalized)
                        TitleMatcher.scoreTitle(pattern, key, true)?.let { score ->
                            scored.add(ScoredChannel(channel, score.band, score.distance, normalized))
                        }
                    }
                }
            }
        }
        // Checks for cancellation one last time before the sort.
        yielder.invoke()
        return scored
            .sortedWith(
                compareBy(ScoredChannel::band, ScoredChannel::distance)
                    .thenBy(ScoredChannel::normalized),
            )
            .take(1200)
            .map(ScoredChannel::channel)
    }
