package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class SourceSyncAll(
    private val sources: List<ExternalLogoSource>,
    private val syncer: ItemCallback,
    private val context: Context,
    private val forceRefresh: Boolean,
) {
    /**
     * Fetches every source at once on IO and returns the results in source order. An empty list
     * returns an empty list.
     */
    suspend fun CoroutineScope.run() =
        sources.map { source ->
            async(Dispatchers.IO, block = LockedFetch(syncer, source, context, forceRefresh))
        }.awaitAll()
}
