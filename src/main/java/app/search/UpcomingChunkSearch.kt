/*
 * Runs one upcoming-programme query for each chunk of channel ids, all at once in the given scope,
 * and waits for every one, returning the results per chunk in chunk order.
 */
package app.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.mitalin.iptv.data.db.EpgSearchProgramme
import tv.mitalin.iptv.data.db.EpgSearchQueries

internal class UpcomingChunkSearch(
    private val scope: CoroutineScope,
    private val channelIds: List<String>,
    private val queries: EpgSearchQueries,
    private val query: String,
    private val nowUnix: Long,
    private val startUnix: Long,
    private val endUnix: Long
) { 
    /**
     * For example, 2000 ids give chunks of 950, 950 and 100, so three queries run; an empty id
     * list starts no query and returns an empty list.
     */
    suspend fun run(): List<List<EpgSearchProgramme>> =
        channelIds.chunked(950).map { chunk ->
scope.async(block = { queries.upcoming(
                        chunk, 
                        query, 
                        nowUnix, 
                        1000, 
                        startUnix..endUnix 
) }) }.awaitAll() }
