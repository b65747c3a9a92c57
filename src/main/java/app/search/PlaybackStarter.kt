/*
 * Callback that ignores its Long argument, shows the placeholder icon, then restarts the shared
 * player. It plays PlaybackState's stream URL, or the current channel's URL when that is null, and
 * does nothing without a player or a non-blank URL.
 */
package app.search

import android.widget.ImageView
import androidx.media3.common.MediaItem
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.PlaybackState

class PlaybackStarter(
    private val iconView: ImageView,
    private val activity: SearchActivity
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        iconView.setImageResource(R.drawable.ic_placeholder)
        val player = PlaybackState.player
        val url = PlaybackState.streamUrl ?: activity.currentChannel?.streamUrl
        if (player != null && url != null && !url.isBlank()) {
            // A media item is set only when the player holds none, so an item that is already
            // loaded is kept and simply prepared again.
            if (player.mediaItemCount == 0) {
                player.setMediaItem(MediaItem.Builder().setUri(url).build())
            }
            player.prepare()
            player.playWhenReady = true
        }
    }
}
