/*
 * Seeks the current channel to an offset inside an EPG programme. A seek goes ahead only if
 * PlaybackState still matches this channel and any playing archive belongs to the same programme.
 * It then returns to live, seeks within what the player already holds, or launches an
 * ArchiveSeeker job. Before choosing, it cancels the previous pendingJob.
 */
package app.home.channels

import androidx.lifecycle.lifecycleScope
import app.ui.AppearanceHelper
import androidx.media3.common.C
import app.kotlin.AppHelpers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * subscriber 0 seeks within an EPG programme on the home screen. Any other value resolves a theme
 * colour (attribute, fallback) for the search screen.
 */
class EpgSeekReference(val subscriber: Int, val callback: Any) : Function2<Any?, Any?, Any?> {
    override fun invoke(a: Any?, b: Any?): Any? {
        when (subscriber) {
            0 -> {
                val activity = callback as TvHomeActivity
                val programme = a as EpgTimelineProgramme
                val baseMediaItemPositionMs = (b as Number).toLong()
                val channel = activity.currentChannel ?: return Unit
                val player = PlaybackState.player
                // The request is dropped unless a player exists and PlaybackState's lastPositionMs
                // and lastErrorCode equal the channel's playlistId and streamId.
                if (player == null || PlaybackState.lastPositionMs != channel.playlistId || PlaybackState.lastErrorCode != channel.streamId) {
                    return Unit
                }
                val archive = PlaybackState.mediaSessionHolder
                if (archive != null && archive.programme != programme) {
                    return Unit
                }

                val startWallMs = System.currentTimeMillis()

                val template = AppHelpers.createProgrammeWindow(programme, archive, player.currentPosition, AppHelpers.getLiveLatencyMs(player), startWallMs) ?: return Unit

                // targetMs is an offset from programme start, kept inside the window length.
                var targetMs = baseMediaItemPositionMs.coerceIn(0, template.durationMs)
                // With no archive playing, catch-up is treated as available.
                val hasCatchUp = archive?.fromLive ?: true

                val programmeEnd = programme.startUnix * 1000
                val wasPlaying = player.playWhenReady

                activity.pendingJob?.cancel(null)

                // Live is chosen when the programme has not ended and the target is within 1.2 s
                // of now. For example, a programme that started 600,000 ms ago with targetMs
                // 599,000 lands 1,000 ms short of now, so playback returns to live.
                val catchUpWouldReachLive = hasCatchUp && startWallMs < programme.endUnix * 1000 && (programmeEnd + targetMs >= startWallMs - 1200)
                if (catchUpWouldReachLive) {
                    if (archive != null) {
                        activity.playCatchUp(channel)
                        // Play state and focus are restored only if playCatchUp left no archive
                        // and the channel is still current.
                        if (PlaybackState.mediaSessionHolder != null || PlaybackState.lastPositionMs != channel.playlistId || PlaybackState.lastErrorCode != channel.streamId) {
                            return Unit
                        }

                        PlaybackState.player?.playWhenReady = wasPlaying

                        activity.channelListController?.focusChannel(channel)
                        return Unit
                    }

                    if (player.isCurrentMediaItemSeekable) {
                        player.seekToDefaultPosition()
                    }
                    return Unit
                }

                // From here on, the target stays at least 1 s before the window end; a duration of
                // 3,600,000 caps it at 3,599,000.
                targetMs = minOf(targetMs, maxOf(0L, template.durationMs - 1000L))

                if (archive == null) {
                    val pending = PlaybackState.drmSessionHolder
                    // On live, the target is mapped onto the player timeline relative to the
                    // window's base position. The seek needs an enabled, seekable DRM holder and a
                    // point no earlier than its delay.
                    val currentPos = player.currentPosition + targetMs - template.basePositionMs
                    if (pending != null && pending.enabled && pending.seekable && player.isCurrentMediaItemSeekable && currentPos >= pending.getDelayMs()) {
                        player.seekTo(currentPos)
                        return Unit
                    }
                } else if (player.isCurrentMediaItemSeekable) {
                    // The archive stream starts at its base position in the programme and runs for
                    // the player's duration.
                    val seekMs = archive.basePositionMs
                    val endOffsetMs = seekMs + (player.duration.takeIf { it != C.TIME_UNSET } ?: archive.durationMs)
                    // For example, base 600,000 and duration 1,800,000 cover targets from 600,000
                    // up to 2,400,000; target 900,000 seeks to 300,000 in the stream.
                    if (targetMs < endOffsetMs && seekMs <= targetMs) {
                        player.seekTo(targetMs - seekMs)
                        return Unit
                    }
                }

                // Targets that no loaded stream covers go to a new ArchiveSeeker job, kept in
                // pendingJob so the next seek can cancel it.
                activity.pendingJob = activity.lifecycleScope.launch { ArchiveSeeker(programme, targetMs, activity, channel, player, hasCatchUp).seek() }
                return Unit
            }
            1 -> {
                val activity = callback as SearchActivity
                return AppearanceHelper.resolveColor(activity, (a as Number).toInt(), (b as Number).toInt())
            }
            else -> {
                val activity = callback as SearchActivity
                return AppearanceHelper.resolveColor(activity, (a as Number).toInt(), (b as Number).toInt())
            }
        }
    }
}
