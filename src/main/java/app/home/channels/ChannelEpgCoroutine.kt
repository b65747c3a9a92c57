/*
 * Loads a channel's EPG on the IO dispatcher through EpgLoadCoroutine, then applies the returned
 * channel to the activity, the shared PlaybackState and the EPG row adapter, and refreshes the
 * channel list overlay. The result is dropped when it is null, when the activity is finishing or
 * destroyed, or when PlaybackState.lastPositionMs and lastErrorCode no longer equal this
 * playlistId and streamId, so a late load cannot overwrite a newer tune.
 */
package app.home.channels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

class ChannelEpgCoroutine(val streamId: Int, val playlistId: Long, val activity: TvHomeActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // withContext runs the loader on IO and resumes on the caller's context, so the activity
        // and adapter updates below happen there.
        val updatedChannel = withContext(Dispatchers.IO, EpgLoadCoroutine(streamId, playlistId, activity))
        val ch = updatedChannel
        if (ch != null && !activity.isFinishing && !activity.isDestroyed && PlaybackState.lastPositionMs == playlistId && PlaybackState.lastErrorCode == streamId) {
            activity.currentChannel = ch
            PlaybackState.currentChannel = ch
            activity.epgRowAdapter.setSelectedChannel(ch.streamId, ch.playlistId)
            // Only keep the catch-up session when it belongs to this channel
            val session = PlaybackState.mediaSessionHolder
            val sessionChannel = session?.channel
            // The session counts only when its channel matches both playlistId and streamId; any
            // other session becomes null, so the overlay gets no programme id or catch-up
            // subtitle.
            val activeSession = if (sessionChannel != null && sessionChannel.playlistId == ch.playlistId && sessionChannel.streamId == ch.streamId) session else null
            val controller = activity.channelListController
            if (controller != null) {
                val progId = activeSession?.programme?.id
                // For a programme titled "News" this gives "News  •  Catch Up".
                val playSubtitle = if (activeSession != null) activeSession.programme.title + "  •  Catch Up" else null
                controller.showOverlay(ch, progId, playSubtitle)
            }
        }
    }
}
