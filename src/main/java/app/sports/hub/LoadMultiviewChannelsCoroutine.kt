/*
 * Gathers the channels of every playlist that MultiviewSources reports, as a suspending function
 * that never uses the scope it receives.
 */
package app.sports.hub

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.ui.multiview.MultiviewSources
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class LoadMultiviewChannelsCoroutine(private val activity: SportsHubActivity) :
    suspend (CoroutineScope) -> List<Any?> {
    // Any failure yields an empty list.
    override suspend fun invoke(scope: CoroutineScope): List<Any?> = runCatching {
        val sources = MultiviewSources(activity)
        // For each playlist, only the first component of the channels result is kept, queried with
        // an empty string and 0. flatMap joins the lists in playlist order.
        sources.playlists().flatMap {
            sources
                .channels(it.id, "", 0)
                .first
        }
    }.getOrDefault(
        emptyList(),
    )
}
