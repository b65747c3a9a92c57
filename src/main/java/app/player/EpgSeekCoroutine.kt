/*
 * Applies a seek on the EPG timeline by reopening the programme's archive stream at the requested
 * time. It waits briefly, works out a start time in Unix seconds, builds the catch-up stream on
 * the IO dispatcher, and hands it to PlayerActivity.playProgramme. It also keeps the activity's
 * pending-seek marker in step with that work.
 */
package app.player

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ArchiveUrlCoroutine
import tv.mitalin.iptv.data.CatchupPlayback
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackErrorUtils

internal suspend fun EpgSeekCoroutine(
    targetMs: Long,
    activity: PlayerActivity,
    player: ExoPlayer,
    programme: EpgTimelineProgramme,
    channel: Channel,
) {
        try {
            // If this coroutine is cancelled during the 350 ms wait, the code after it never runs.
            delay(350)
            // A target before archiveInitialPosition restarts at the programme start when the
            // player is seekable. Otherwise the offset is added in whole seconds, so startUnix
            // 1000 and targetMs 90_500 give 1090.
            val resolution =
                if (targetMs < activity.archiveInitialPosition &&
                    player.isCurrentMediaItemSeekable
                ) {
                    programme.startUnix
                } else {
                    programme.startUnix + targetMs / 1_000L
                }
            // The archive end is the later of the programme's end and the activity's programme
            // end.
            val catchup: CatchupPlayback = withContext(Dispatchers.IO) {
                ArchiveUrlCoroutine(
                    ChannelKeyResolver(activity),
                    channel,
                    programme.copy(startUnix = resolution),
                    maxOf(programme.endUnix, activity.programmeEndUnix),
                )
            }
            // Playback is skipped if the activity has switched to another player during the
            // lookup.
            if (activity.player === player) {
                PlayerActivity.playProgramme(
                    activity, player, programme, catchup, resolution, targetMs,
                )
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it isn't shown as a seek error.
            throw cause
        } catch (e: Exception) {
            PlaybackErrorUtils.setOverlayMessage(
                activity.playbackStatus,
                "The provider archive could not seek to that time.",
            )
        } finally {
            // The marker is cleared only if no newer seek has replaced it.
            if (activity.pendingEpgSeekMs == targetMs) {
                activity.pendingEpgSeekMs = null
                activity.updateProgress()
            }
        }
}
