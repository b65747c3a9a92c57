/*
 * Cast listener for the search screen that swaps the theme toggle icon to show casting state and
 * keeps local playback going. Each tick sets the cast icon. If a player, a non-blank stream URL
 * and a visible player container are all present, it then prepares the player and starts it. An
 * update sets the connected icon, and the device-list and status callbacks do nothing.
 */
package app.search

import android.view.View
import androidx.media3.common.MediaItem
import app.cast.CastDevice
import app.cast.CastListener
import app.cast.CastMediaRequest
import app.cast.CastRemoteStatus
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.PlaybackState

class SearchPlaybackListener(private val activity: SearchActivity) : CastListener {

    override fun onItems(items: List<CastDevice>) {}

    override fun onStatus(device: CastDevice, status: CastRemoteStatus) {}

    override fun onTick(timeMs: Long) {
        activity.themeToggle?.setImageResource(R.drawable.ic_cast)
        val exo = PlaybackState.player
        // The shared playback state's URL wins, and the current channel's URL is the fallback.
        val mediaUrl = PlaybackState.streamUrl ?: activity.currentChannel?.streamUrl
        if (exo != null && mediaUrl != null && !mediaUrl.isBlank()) {
            val container = activity.playerContainer
            if (container != null && container.visibility == View.VISIBLE) {
                // An existing media item is kept; only an empty player is given the URL.
                if (exo.mediaItemCount == 0) {
                    exo.setMediaItem(MediaItem.Builder().setUri(mediaUrl).build())
                }
                exo.prepare()
                exo.playWhenReady = true
            }
        }
    }

    override fun onUpdate(device: CastDevice, request: CastMediaRequest) {
        activity.themeToggle?.setImageResource(R.drawable.ic_cast_connected)
    }
}
