/*
 * Searches the local logo index files of external sources for entries matching a search text and
 * returns ranked logo candidates plus the groups seen. It first syncs the eligible sources two at
 * a time and keeps those that produced an existing cache file. It then reads each file line by
 * line for as long as the liveness check stays true. Matching lines are scored, deduplicated by
 * logo URL keeping the best score, and periodically pruned so the candidate map stays bounded.
 */
package tv.mitalin.iptv.data

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.TreeSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import tv.mitalin.iptv.util.DisplayHelper

class ProgrammeSearch(
    private val channelId: String?,
    private val channels: List<ExternalLogoSource>,
    private val context: Context,
    private val searchText: String,
    private val category: String,
    private val language: String?,
    private val includeAll: Boolean,
) {

    suspend operator fun invoke(scope: CoroutineScope): SearchResult {
        // A blank or null channelId searches every source; otherwise only sources with that id are
        // searched.
        val eligibleChannels = if (channelId.isNullOrBlank()) {
            channels
        } else {
            channels.filter { it.id == channelId }
        }

        if (eligibleChannels.isEmpty()) {
            return SearchResult(emptyList<ExternalLogoCandidate>(), emptyList<String>(), 0, emptyList<String>())
        }

        val indexResults =
            coroutineScope {
                SourceSyncAll(
                    eligibleChannels,
                    Semaphore(2),
                    context,
                    forceAll = includeAll,
                )(this)
            }

        val cacheFiles = ArrayList<Pair<ExternalLogoSource, File>>(eligibleChannels.size)
        val syncFailures = ArrayList<String>()
        indexResults.forEach { (source, res) ->
            val idx = res.getOrNull()
            val f = idx?.cacheFile
            // A source counts as failed when its sync errored or left no existing cache file; its
            // name is reported instead.
            if (f != null && f.isFile) {
                cacheFiles.add(Pair(source, f))
            } else {
                syncFailures.add(source.name)
            }
        }

        val appearance = AppearanceSettings(context)
        val prefixes = appearance.getChannelNamePrefixes()
        val suffixes = appearance.getChannelNameSuffixes()
        // A blank search text, or a blank text with a blank category, gives an empty key.
        val catKey = if (searchText.isBlank() && category.isBlank()) "" else searchText.trim()
        val tokens = ChannelNameMatcher.tokenize(catKey)
        val normCat = ChannelNameMatcher.normalizeWords(catKey)
        // A null or blank language means no group filter; otherwise a group must equal it,
        // ignoring case.
        val groupFilter = language?.trim()?.takeIf { it.isNotEmpty() }

        val alive = ProviderLambda(scope, 1)

        val groups = TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
        val top = LinkedHashMap<String, ExternalLogoCandidate>(120)
        var topMin = 0
        // When the key yields no words or tokens, every line gets a flat 100, so every line passes
        // the score test.
        val skipScore = normCat.isEmpty() && tokens.isEmpty()

        for ((src, file) in cacheFiles) {
            // Checked before each file and each line, so the search stops as soon as alive() no
            // longer returns true.
            if (alive() != true) break
            if (!file.isFile) continue

            // A cache file that fails to read is skipped
            runCatching {
                BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { br ->
                    var lineNo = 0
                    while (alive() == true) {
                        val line = br.readLine() ?: break
                        lineNo++
                        // Header line of the index file
                        if (lineNo == 1 && line.startsWith("#v1\t")) continue

                        // A line needs at least three tabs: name, group, an unused third field,
                        // then the logo URL as the rest of the line. A tab at position 0 means an
                        // empty name, and such a line is skipped.
                        val t1 = line.indexOf('\t')
                        if (t1 <= 0) continue
                        val t2 = line.indexOf('\t', t1 + 1)
                        if (t2 < 0) continue
                        val t3 = line.indexOf('\t', t2 + 1)
                        if (t3 < 0) continue

                        val name = line.substring(0, t1)
                        val group = line.substring(t1 + 1, t2)
                        val logoUrl = line.substring(t3 + 1)

                        // Groups are collected before the group filter applies, so the list covers
                        // every group seen, up to 300 distinct names.
                        if (group.isNotEmpty() && groups.size < 300) {
                            groups.add(group)
                        }
                        if (groupFilter != null && !group.equals(groupFilter, ignoreCase = true)) continue

                        val raw =
                            if (skipScore) {
                                100
                            } else {
                                val effectiveName =
                                    if (prefixes.isEmpty() && suffixes.isEmpty()) name else {
                                        DisplayHelper.stripAffixes(
                                            prefixes,
                                            suffixes,
                                            name,
                                        ).ifBlank { name }
                                    }
                                ChannelNameMatcher.scoreMatch(normCat, effectiveName, tokens, false)
                            }
                        // Non-positive scores are rejected. Once pruning has set a floor, scores
                        // below it are also skipped.
                        if (raw <= 0 || (topMin > 0 && raw < topMin)) continue

                        val prev = top[logoUrl]
                        // Keyed by logo URL, a repeated URL replaces the stored candidate only
                        // when its score is strictly higher.
                        if (prev == null || raw > prev.score) {
                            top[logoUrl] =
                                ExternalLogoCandidate(
                                    displayName = name,
                                    group = group,
                                    sourceId = src.id,
                                    sourceName = src.name,
                                    logoUrl = logoUrl,
                                    score = raw,
                                )
                            // Keep only the best candidates once the map grows too large
                            if (top.size > 240) {
                                // Past 240 entries the map is sorted and cut to 120. The 60th
                                // score then becomes the floor; for example, if pruned[59] scores
                                // 70, later lines scoring under 70 are skipped.
                                val pruned =
                                    top.values.sortedWith(ChannelOrderComparator(5, SortComparator(13))).take(120)
                                top.clear()
                                pruned.forEach { top[it.logoUrl] = it }
                                if (pruned.size >= 60) topMin = pruned[59].score
                            }
                        }
                    }
                }
            }
        }

        // Returns the first 60 candidates in the final ordering, the groups in case-insensitive
        // order, the count of readable cache files and the names of failed sources.
        return SearchResult(
            top.values.sortedWith(ChannelOrderComparator(4, SortComparator(12))).take(60),
            groups.toList(),
            cacheFiles.size,
            syncFailures,
        )
    }
}
