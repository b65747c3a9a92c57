package app.home.channels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.playlists.PlaylistController
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Confirms that the channel in the preview is still allowed after the profile or its restrictions
 * changed; when its playlist is no longer available, playback stops with the restriction message
 * (TvHomeAction2 id 12).
 */
class ConfirmAction(private val activity: TvHomeActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val channel = activity.currentChannel ?: return
        val allowed = withContext(Dispatchers.IO) {
            PlaylistController(activity).isChannelInPlaylist(channel.playlistId, channel.streamId)
        }
        if (!allowed && !activity.isFinishing && !activity.isDestroyed) TvHomeAction2(activity, 12).invoke()
    }
}
