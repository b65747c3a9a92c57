package tv.mitalin.iptv.util

import android.view.View
import androidx.media3.exoplayer.ExoPlayer

/**
 * Kind 0 yields a Boolean for whether controls may show. Any other kind yields the Long count of
 * network bytes the player's source has read, or 0 when no helper is found.
 */
class PlayerControlsVisibilityCheck(
    private val player: ExoPlayer,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        val f = player
        return when (kind) {
            0 -> {
                // Visible unless this player's view is attached but not shown on screen.
                val view = if (PlaybackState.player == f) {
                    // Without a current view, the previous view, if still referenced, is used.
                    PlaybackState.playerView ?: PlaybackState.previousViewRef?.get()?.view
                } else {
                    null
                }
                view == null || (view.isShown && view.windowVisibility == View.VISIBLE)
            }

            else -> {
                val helper = PlayerFactory.findPlayerHelper(f)
                if (helper != null) {
                    helper.source.totalBytes.get()
                } else {
                    0L
                }
            }
        }
    }
}
