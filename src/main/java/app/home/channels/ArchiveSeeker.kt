/*
 * Moves catch-up playback of an archived programme to a later point by asking ChannelKeyResolver
 * for the programme with its start shifted by the offset. The result reaches the activity only if
 * the same player, the same recorded PlaybackState values and a resumed activity still hold once
 * that suspending call returns. Other failures end in a short toast.
 */
package app.home.channels

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

class ArchiveSeeker(
    private val programme: EpgTimelineProgramme,
    private val offsetMillis: Long,
    private val activity: TvHomeActivity,
    private val channel: Channel,
    private val player: ExoPlayer,
    private val autoPlay: Boolean,
) {
    suspend fun seek() {
        try {
            // startUnix is in seconds, so the offset is cut to whole seconds: startUnix 1000 with
            // offsetMillis 90500 gives 1090.
            val newStartSeconds = programme.startUnix + offsetMillis / 1000
            val shifted = ChannelKeyResolver(activity).refreshProgramme(
                channel,
                programme.copy(startUnix = newStartSeconds),
            )
            // The player was replaced while the archive was being resolved
            if (PlaybackState.player !== player) {
                return
            }
            // Both recorded PlaybackState values must still equal the channel's playlistId and
            // streamId, and the activity must be resumed; otherwise the result is dropped without
            // a message.
            if (PlaybackState.lastPositionMs != channel.playlistId ||
                PlaybackState.lastErrorCode != channel.streamId ||
                !activity.lifecycle.currentState.isAtLeast(
                    Lifecycle.State.RESUMED,
                )
            ) {
                return
            }
            activity.playCatchUp(
                refreshed = shifted,
                original = programme,
                offset = offsetMillis,
                autoPlay = autoPlay,
                playWhenReady = player.playWhenReady,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops instead of being shown as a
            // seek failure.
            throw e
        } catch (_: Exception) {
            Toast.makeText(activity, "The provider archive could not seek to that time.", Toast.LENGTH_SHORT).show()
        }
    }
}
