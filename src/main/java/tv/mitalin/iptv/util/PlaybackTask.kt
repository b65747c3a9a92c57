/*
 * Runs one deferred playback check on a recovery controller, with the check chosen by an integer
 * kind. Each run reads and changes the owner's shared state, such as its released, gaveUp and
 * reconnect flags, pendingError, retry counters and player. The audio watchdog stops the player,
 * records a synthetic source error in pendingError together with the current URI, and schedules a
 * retry. The deferred-error run is the main recovery step: it moves pendingError into
 * deferredError, clears the in-flight flags, lets callbacks claim the error, and otherwise reloads
 * and restarts the player. Kinds not listed in the companion object fall through to
 * owner.onScheduledTick().
 */
package tv.mitalin.iptv.util

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import app.feed.RewindState
import java.io.IOException

/**
 * Each instance is bound to one controller whose state it both reads and writes; kind selects the
 * branch in run().
 */
class PlaybackTask(
    val owner: PlaybackRecoveryController,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            STALL_CHECK -> {
                // Does nothing once released, after giving up, or while playback is paused.
                if (owner.released || owner.gaveUp || !owner.player.playWhenReady) return
                val state = owner.player.playbackState
                // The spinner is shown for buffering or a pending or deferred error, but never
                // while an overlay message is displayed.
                if (
                    (state == Player.STATE_BUFFERING ||
                        owner.pendingError != null ||
                        owner.deferredError != null) &&
                    owner.overlayMessage == null
                ) {
                    owner.publishSpinnerState(true)
                }
            }

            TIMEOUT_CHECK -> {
                val hasVideo = owner.player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)
                // Counters are reset only if no video track is selected or a first frame has
                // already been rendered; a non-negative recoveryStartMs marks an open recovery
                // episode, which is logged as recovered.
                if (!hasVideo || owner.firstFrameRendered) {
                    if (owner.recoveryStartMs >= 0L) {
                        owner.logEpisodeEnd("recovered")
                    }
                    owner.reconnectAttempts = 0
                    owner.errorRetries = 0
                }
            }

            RETRY -> {
                // Retry live playback once the recording that blocked it has been released.
                if (
                    !owner.released &&
                    owner.awaitingRecordingRelease &&
                    owner.recordingRetrySessionId == owner.sessionId &&
                    owner.player.playWhenReady &&
                    !owner.isRecordingBusy()
                ) {
                    owner.clearRecordingWait()
                    owner.publishMessage(null)
                    owner.publishSpinnerState(true)
                    // A synthetic source error sends the retry through the normal error-handling
                    // path, tagged "recording-freed".
                    val retryError = ExoPlaybackException.createForSource(
                        IOException(
                            "Retrying live playback after active recording/download finished",
                        ),
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    )
                    owner.handlePlaybackError(
                        retryError,
                        PlaybackErrors.classify(retryError),
                        "recording-freed",
                    )
                }
            }

            RESTART -> {
                if (!owner.released &&
                    !owner.gaveUp &&
                    owner.player.isPlaying
                ) {
                    // Playback is still running when this fires, so the pending live-restart count
                    // is cleared.
                    owner.liveRestartsPending = 0
                }
            }

            NOISY_RESUME -> {
                // ignoreNextPlay is consumed on every run, whether or not playback resumes.
                val fromUser = owner.ignoreNextPlay
                owner.ignoreNextPlay = false
                if (
                    !owner.released &&
                    !owner.player.playWhenReady &&
                    owner.shouldReconnect(fromUser)
                ) {
                    owner.logRecoveryAttempt("audio-noisy-resume")
                    owner.player.playWhenReady = true
                }
            }

            AUDIO_WATCHDOG -> {
                if (
                    owner.released ||
                    owner.gaveUp ||
                    !owner.player.playWhenReady ||
                    owner.pendingError != null ||
                    !owner.stallCheckArmed
                ) return
                // At most two missing-audio recoveries are attempted; a third run finds
                // stallRetries at 2 and returns without acting.
                if (owner.stallRetries >= MAX_MISSING_AUDIO_RECOVERIES) return
                owner.stallRetries += 1
                owner.logRecoveryAttempt(
                    "missing-audio",
                    owner.stallRetries,
                )
                owner.ignoreNextPlay = false
                // Clears every pending callback and message on the owner's handler, including
                // other scheduled tasks, before stopping the player.
                owner.handler.removeCallbacksAndMessages(null)
                owner.resetWatchdog(clearPendingError = true)
                owner.player.stop()
                owner.pendingError = null
                owner.deferredError = null
                owner.reconnecting = false
                owner.switchingSource = false
                // With retryScheduled set, a later deferred-error run skips pendingRetryCallback
                // for this error.
                owner.retryScheduled = true
                val audioError = ExoPlaybackException.createForSource(
                    IOException(
                        "Live stream reconnected without previously available audio track",
                    ),
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                )
                PlaybackErrorUtils.findPlayerHelper(owner.player)
                // The deferred-error run later compares sourceUri against the current item's URI
                // and drops this error if they differ.
                owner.pendingError = audioError
                owner.sourceUri = owner.player.currentMediaItem?.localConfiguration?.uri
                owner.publishMessage(null)
                owner.publishSpinnerState(true)
                owner.scheduleRetry()
            }

            DEFERRED_ERROR -> {
                val error = owner.pendingError ?: return
                if (owner.released || !owner.player.playWhenReady) return
                owner.pauseConsumed = true
                owner.readyStartMs = -1L
                owner.wasInterrupted = false
                val currentUri = owner.player.currentMediaItem?.localConfiguration?.uri
                // If the media item changed since the error was recorded, the error is discarded
                // rather than retried, and the flags and video track are restored.
                if (currentUri != owner.sourceUri) {
                    owner.restoreVideoTrack()
                    owner.pendingError = null
                    owner.reconnecting = false
                    owner.switchingSource = false
                    owner.retryScheduled = false
                    owner.publishMessage(null)
                    owner.updateWatchdog()
                    return
                }
                owner.firstFrameRendered = false
                owner.firstFrameWaitMs = -1L
                val wasReconnecting = owner.reconnecting
                val wasSwitching = owner.switchingSource
                val wasRetryScheduled = owner.retryScheduled
                val attemptedSource = owner.currentSource
                owner.pendingError = null
                // Holding the error in deferredError keeps STALL_CHECK showing the spinner while
                // the retry is in progress.
                owner.deferredError = error
                owner.reconnecting = false
                owner.switchingSource = false
                owner.retryScheduled = false
                owner.restoreVideoTrack()
                // Only when a source switch was in flight and the global PlaybackState belongs to
                // this player, it records the attempted source's uri and mimeType there.
                if (wasSwitching && attemptedSource != null && PlaybackState.player === owner.player) {
                    PlaybackState.streamUrl = attemptedSource.uri.toString()
                    PlaybackState.streamTitle = attemptedSource.mimeType
                }
                // pendingRetryCallback is consulted only when no reconnect, switch or scheduled
                // retry was in flight; a true result means it took the error and nothing further
                // runs.
                if (!wasReconnecting && !wasSwitching && !wasRetryScheduled) {
                    val pendingRetryCallback = owner.pendingRetryCallback
                    if (pendingRetryCallback?.invoke(error) == true) return
                }
                // A true result from recoveryCallback likewise ends the run before the player is
                // reloaded.
                if (owner.recoveryCallback?.invoke() == true) return
                // A RewindState tag on the current item supplies a replacement media source, but
                // only when no source switch was in flight.
                val rewindCallback = if (!wasSwitching) {
                    (owner.player.currentMediaItem?.localConfiguration?.tag as? RewindState)?.errorCallback
                } else {
                    null
                }
                if (rewindCallback != null) {
                    owner.player.setMediaSource(rewindCallback.invoke())
                } else {
                    val mediaItem = owner.player.currentMediaItem
                    // URI fallback order: the attempted source, then the current item's URI, then
                    // the stored stream URL if PlaybackState belongs to this player.
                    val uri = attemptedSource?.uri
                        ?: mediaItem?.localConfiguration?.uri
                        ?: PlaybackState.streamUrl?.takeIf { PlaybackState.player === owner.player }
                            ?.let { Uri.parse(it) }
                    // Without a source, item or URI to load, it seeks to the default position of
                    // what is already set.
                    if (attemptedSource != null) {
                        owner.player.setMediaItem(attemptedSource.applyTo(mediaItem))
                    } else if (mediaItem != null) {
                        owner.player.setMediaItem(mediaItem)
                    } else if (uri != null) {
                        owner.player.setMediaItem(MediaItem.fromUri(uri))
                    } else {
                        owner.player.seekToDefaultPosition()
                    }
                }
                // Every path that reaches here re-prepares the player and resumes playback.
                owner.player.prepare()
                owner.player.playWhenReady = true
            }

            else -> owner.onScheduledTick()
        }
    }

    companion object {
        const val STALL_CHECK = 0
        const val TIMEOUT_CHECK = 1
        const val RESTART = 2
        const val AUDIO_WATCHDOG = 3
        const val RETRY = 4
        const val DEFERRED_ERROR = 5
        const val NOISY_RESUME = 6

        private const val MAX_MISSING_AUDIO_RECOVERIES = 2
    }
}
