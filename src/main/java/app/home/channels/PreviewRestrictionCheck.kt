/*
 * Plays the channel only if PlaylistController finds it in its playlist; otherwise playback is
 * released and a restriction message is shown in the preview.
 */
package app.home.channels

import android.view.View
import app.playlists.PlaylistController
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

class PreviewRestrictionCheck(
    private val activity: TvHomeActivity,
    private val channel: Channel,
    private val autoPlay: Boolean,
) {

    suspend fun run() {
        if (PlaylistController(activity).isChannelInPlaylist(channel.playlistId, channel.streamId)) {
            activity.playChannel(channel, true, autoPlay)
            return
        }
        // Any current playback is released before the message appears.
        PlaybackState.release(false)
        activity.previewPlaybackStatus.text = "This source is restricted for this profile."
        activity.previewPlaybackStatus.visibility = View.VISIBLE
    }
}
