/*
 * Reopens the previous channel. It loads the history entry and then the channel on the IO
 * dispatcher, and stops early if either lookup returns null.
 */
package app.home.channels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.home.TvHomeActivity

class RestoreLastChannel(private val activity: TvHomeActivity) {
    suspend fun restore() {
        val current = activity.currentChannel
        // With no current channel, an empty key is passed.
        val key = current?.let { app.util.TextAndPrefUtils.joinKey(it.playlistId, it.streamId, "-") } ?: ""
        val historyEntity = withContext(Dispatchers.IO) {
            PreviousChannelLoader(activity, key).load()
        } ?: return

        val channel = withContext(Dispatchers.IO) {
            ChannelHistoryPlayer(activity, historyEntity).play()
        } ?: return

        // The activity may have closed during the IO waits, so opening is skipped in that case.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.openChannel(channel)
    }
}
