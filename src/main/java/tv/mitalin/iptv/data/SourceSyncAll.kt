/*
 * Starts one LockedFetch per source, each in its own async child of the caller's scope on the IO
 * dispatcher, then waits for all of them. The same Semaphore, context and forceAll are handed to
 * every fetch, so any limit on how many fetches run at once comes from that shared semaphore.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal class SourceSyncAll(
    private val sources: List<ExternalLogoSource>,
    private val syncer: Semaphore,
    private val context: Context,
    private val forceAll: Boolean,
) : suspend (CoroutineScope) -> List<Pair<ExternalLogoSource, Result<IndexResult>>> {
    /**
     * awaitAll returns results in the order of sources, and an empty list gives an empty result.
     * If any fetch throws, awaitAll throws instead of returning partial results.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Pair<ExternalLogoSource, Result<IndexResult>>> =
        sources.map { source ->
            scope.async(Dispatchers.IO) { LockedFetch(syncer, source, context, forceAll) }
        }.awaitAll()
}
