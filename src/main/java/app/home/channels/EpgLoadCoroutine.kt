/*
 * Suspend function object that returns the view model's loadEpg result for playlistId and
 * streamId; ChannelEpgCoroutine runs it on the IO dispatcher.
 */
package app.home.channels

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class EpgLoadCoroutine(val streamId: Int, val playlistId: Long, val activity: TvHomeActivity) : suspend (CoroutineScope) -> Channel? {
    override suspend fun invoke(scope: CoroutineScope): Channel? {
        return activity.viewModel.loadEpg(playlistId, streamId)
    }
}
