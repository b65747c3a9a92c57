/*
 * Resolves a history entry to a Channel through the view model, using the entry's playlist and
 * stream ids. It only returns the result and starts no playback.
 */
package app.home.channels

import tv.mitalin.iptv.data.db.ChannelHistoryEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class ChannelHistoryPlayer(
    private val activity: TvHomeActivity,
    private val historyEntity: ChannelHistoryEntity
) {
    suspend fun play(): Channel? {
        return activity.viewModel.loadChannelForHistory(
            historyEntity.playlistId,
            historyEntity.streamId
        )
    }
}
