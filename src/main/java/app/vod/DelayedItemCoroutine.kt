/*
 * Returns null unless the fallback flag is set and an item exists; otherwise runs
 * ProviderFetchLambda, yielding null after 1400 ms.
 */
package app.vod

import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.data.XtreamClient

suspend fun delayedItemCoroutine(`$usePublicFallback`: Boolean, `$item`: XtreamClient?, `$streamId`: Int): Pair<List<TmdbCandidate>, String?>? {
    if (!`$usePublicFallback`) {
        return null
    }
    val it = `$item` ?: return null
    return withTimeoutOrNull(1400L, ProviderFetchLambda(it, `$streamId`))
}
