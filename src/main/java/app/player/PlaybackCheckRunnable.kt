/*
 * Deferred check that retries stream playback in the player activity only if nothing has changed
 * since the task was scheduled.
 */
package app.player

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackRecoveryController
import tv.mitalin.iptv.util.PlaybackState

class PlaybackCheckRunnable(
    private val connection: PlayerActivity,
    private val extra: ExoPlayer?,
    private val headers: Long,
    private val firstHeader: Int,
    private val connectTimeout: PlaybackRecoveryController?,
    private val finish: Long?,
    private val forceInitialize: PlayerView?,
    private val requestId: Long
) : Runnable {
    override fun run() {
        // Drops the task if the activity is finishing, destroyed or not live, or has switched
        // player, playlist or stream since the values were captured.
        if (connection.isFinishing || connection.isDestroyed || !connection.isLive || connection.player !== extra || connection.playlistId != headers || connection.streamId != firstHeader) {
            return
        }
        // Every captured value must still match, and the player must be shown, ready and set to
        // play; a newer request id or a changed user tune count means a later action took over.
        if (
            PlaybackState.playerListener === connectTimeout &&
            connectTimeout?.userTuneCount == finish &&
            PlaybackState.playerView === forceInitialize &&
            forceInitialize != null &&
            forceInitialize.isShown &&
            extra != null &&
            extra.playWhenReady &&
            extra.playbackState == Player.STATE_READY &&
            connection.pendingRequestId.get() == requestId
        ) {
            connection.tryPlayStream()
        }
    }
}
