/*
 * Watches a PlaybackRecoveryController's player for two kinds of stall. One is a buffering
 * watchdog that ticks every second. The other is a video-frame check that ticks every 2.2 s. Each
 * run reads and updates timing and counter fields kept on the controller, and it reposts itself on
 * the controller's handler while the watched condition holds. When a stall is confirmed, it stops
 * the player and hands off to handleSourceError, blockForRecording or reportVideoStall, returning
 * without a repost.
 */
package tv.mitalin.iptv.util

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import app.remoteconfig.RemoteConfig
import tv.mitalin.iptv.data.DiagnosticLog
import java.io.IOException
import kotlin.math.max

/**
 * The same instance is reposted on each tick, so one object carries one check loop. kind is fixed
 * at construction.
 */
internal class StallMonitor(
    @JvmField val owner: PlaybackRecoveryController,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * kind 0 selects the buffering watchdog, and any other value selects the video-frame check.
     */
    override fun run(): Unit = when (kind) {
        0 -> checkRecurring(owner)
        else -> checkStartup(owner)
    }

    /**
     * The check continues only while the controller is neither released nor given up and the
     * player is READY with playWhenReady. Otherwise it falls through to the reset at the end and
     * does not repost, which ends the loop.
     */
    private fun checkStartup(owner: PlaybackRecoveryController) {
                val controller = owner
                if (!controller.released && !controller.gaveUp) {
                    val player = controller.player
                    if (player.playWhenReady && player.playbackState == Player.STATE_READY) {
                        val allowed = controller.playbackAllowed()
                        val handler = controller.handler
                        // When playback is not allowed or suppressUntilMs is still ahead, the
                        // check skips to the reset branch below and retries on the next tick.
                        if (allowed && SystemClock.elapsedRealtime() >= controller.suppressUntilMs) {
                            // Only wait for a first frame when a video track plays outside the timeshift session.
                            if (PlaybackState.player === player && PlaybackState.mediaSessionHolder != null ||
                                !player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO) ||
                                controller.firstFrameRendered || !player.isPlaying
                            ) {
                                // -1 means no first-frame wait is running, so the next qualifying
                                // tick starts a fresh timer.
                                controller.firstFrameWaitMs = -1L
                            } else {
                                val now = SystemClock.elapsedRealtime()
                                // The first tick that sees video playing without a frame stamps
                                // the start. With 2.2 s ticks, the 10 s timeout is reached on the
                                // fifth tick after that (at 11.0 s).
                                if (controller.firstFrameWaitMs < 0L) controller.firstFrameWaitMs = now
                                if (now - controller.firstFrameWaitMs >= FIRST_FRAME_TIMEOUT_MS) {
                                    // Returns without reposting, so this check loop stops here.
                                    controller.reportVideoStall("Video did not render its first frame")
                                    return
                                }
                            }
                            val videoCounters = player.videoDecoderCounters
                            val videoFormat = player.videoFormat
                            if (videoCounters != null && videoFormat != null) {
                                // Any exception while reading position or counters is swallowed,
                                // so the check still reposts below.
                                runCatching {
                                    val position = player.currentPosition
                                    // On the first sample after a reset, lastPositionMs is -1, so
                                    // positionAdvanced is false and no strike can be counted.
                                    val positionAdvanced =
                                        controller.lastPositionMs >= 0L && position > controller.lastPositionMs
                                    controller.lastPositionMs = position
                                    // ensureUpdated makes the decoder counters written on the
                                    // playback thread visible before they are read.
                                    videoCounters.ensureUpdated()
                                    val frames = videoCounters.renderedOutputBufferCount
                                    // Until at least one frame has rendered, the freeze test is
                                    // skipped and only the first-frame timer applies.
                                    if (frames > 0) {
                                        // The position moves but no new frame was rendered: video froze.
                                        if (frames == controller.renderedFrameMark &&
                                            player.isPlaying &&
                                            positionAdvanced
                                        ) {
                                            // Two consecutive ticks with an unchanged frame count,
                                            // while playing and with the position moving, report a
                                            // stall after about 4.4 s. The counters are cleared
                                            // before reporting.
                                            controller.frameCounter += 1
                                            if (controller.frameCounter >= VIDEO_STALL_CHECK_LIMIT) {
                                                controller.frameCounter = 0
                                                controller.renderedFrameMark = -1
                                                controller.reportVideoStall("Video output stalled while audio continued")
                                                return
                                            }
                                        } else {
                                            // A new frame, a pause or a still position re-arms the
                                            // mark and clears the strike count.
                                            controller.renderedFrameMark = frames
                                            controller.frameCounter = 0
                                        }
                                    }
                                }
                            }
                            handler.postDelayed(this, VIDEO_CHECK_INTERVAL_MS)
                            return
                        }
                        // Playback is disallowed or suppressed, so tracking is cleared and the
                        // check retries later without judging frames.
                        controller.firstFrameWaitMs = -1L
                        controller.renderedFrameMark = -1
                        controller.lastPositionMs = -1L
                        controller.frameCounter = 0
                        handler.postDelayed(this, VIDEO_CHECK_INTERVAL_MS)
                        return
                    }
                }
                // The player is not in a state worth watching, so tracking is cleared and the loop
                // ends without a repost.
                controller.renderedFrameMark = -1
                controller.lastPositionMs = -1L
                controller.frameCounter = 0
    }

    /**
     * Runs only while the player sits in BUFFERING with playWhenReady. Any other state resets the
     * watchdog and ends the loop.
     */
    private fun checkRecurring(owner: PlaybackRecoveryController) {
                val controller = owner
                val player = controller.player
                if (controller.released || !player.playWhenReady ||
                    player.playbackState != Player.STATE_BUFFERING
                ) {
                    controller.resetWatchdog(clearDiagnostics = true)
                    return
                }

                val now = SystemClock.elapsedRealtime()

                // bufferUpdateMs moves only when the total buffered duration grows, so the time
                // since then measures how long the buffer has been flat.
                val currentBufferedMs =
                    player.totalBufferedDuration.coerceAtLeast(0L).also { bufferedMs ->
                        if (bufferedMs > controller.bufferedMs) controller.bufferUpdateMs = now
                        controller.bufferedMs = bufferedMs
                    }
                // The value from positionProvider is treated as a byte count, and a failure reads
                // as 0. lastBufferCheckMs is stamped only when this value grows.
                val currentBytes =
                    runCatching { controller.positionProvider() }.getOrDefault(0L).also { bytes ->
                        if (bytes > controller.initialBufferMs) controller.lastBufferCheckMs = now
                        controller.initialBufferMs = bytes
                    }

                val buffered = now - controller.bufferUpdateMs        // ms since the buffer last grew
                val bytesStalled = now - controller.lastBufferCheckMs // ms since the byte count last grew
                val sinceLast = now - controller.bufferStartMs        // ms since the buffer episode began
                val bytesGone = currentBytes - controller.lastBytes   // bytes received since the last mark
                val bytesFlowing = bytesGone > 0L

                // The peak buffered duration seen in this episode.
                controller.maxBufferedMs = max(controller.maxBufferedMs, currentBufferedMs)

                // Trace every other tick while the buffer episode is young.
                if (++controller.diagnosticTicks % 2 == 0 && sinceLast <= DIAGNOSTIC_LOG_WINDOW_MS) {
                    // Logging errors are swallowed so that diagnostics cannot interrupt the
                    // watchdog.
                    runCatching {
                        val posMs = runCatching { player.currentPosition }.getOrDefault(-1L)
                        DiagnosticLog.log(
                            "buffering",
                            40,
                            "bufferedMs=$currentBufferedMs posMs=$posMs deltaBytes=$bytesGone " +
                                "bytes=$currentBytes sinceMs=$sinceLast deadMs=$buffered " +
                                "byteMs=$bytesStalled",
                            "buffering"
                        )
                    }
                }

                // Re-buffer-loop detection: too many re-buffers inside the remote-configured window
                // trigger a full reconnect.
                val ready = controller.readyStartMs
                // Loop detection applies only once the player has been READY for at least 2 s. A
                // readyStartMs of -1 disables it.
                if (ready >= 0L && now - ready >= READY_REBUFFER_GRACE_MS) {
                    // A missing or throwing remote config counts as enabled.
                    val loopEnabled = runCatching {
                        runCatching { RemoteConfig.current.isRebufferLoopEnabled() }.getOrNull() ?: true
                    }.getOrDefault(true)
                    if (loopEnabled) {
                        // A missing value, or one outside the Int range, falls back to 3. The
                        // result is clamped to 2..10.
                        val window = runCatching {
                            runCatching {
                                RemoteConfig.current.getLong("live.rebufferLoop.count")
                                    ?.takeIf { it >= Int.MIN_VALUE && it <= Int.MAX_VALUE }
                                    ?.toInt()
                            }.getOrNull() ?: REBUFFER_LOOP_COUNT
                        }.getOrDefault(REBUFFER_LOOP_COUNT)
                            .coerceIn(REBUFFER_LOOP_COUNT_MIN, REBUFFER_LOOP_COUNT_MAX)
                        // Defaults to 60 s and is clamped to 20 s..10 min.
                        val windowMs = runCatching {
                            RemoteConfig.getLong("live.rebufferLoop.windowMs", REBUFFER_LOOP_WINDOW_MS)
                        }.getOrDefault(REBUFFER_LOOP_WINDOW_MS)
                            .coerceIn(REBUFFER_LOOP_WINDOW_MS_MIN, REBUFFER_LOOP_WINDOW_MS_MAX)
                        // Drops buffering starts older than the window. Testing only first()
                        // assumes the list is kept oldest first.
                        while (controller.bufferingStarts.isNotEmpty() &&
                            now - controller.bufferingStarts.first() > windowMs
                        ) {
                            controller.bufferingStarts.removeFirst()
                        }
                        // The current buffering counts as one more start. With the default of 3,
                        // two earlier starts within 60 s plus this one trigger a reconnect.
                        if (controller.bufferingStarts.size + 1 >= window) {
                            // A player driven by the timeshift media session is exempt from loop
                            // reconnects.
                            val timeshifted = PlaybackState.player === player &&
                                PlaybackState.mediaSessionHolder != null
                            if (!timeshifted) {
                                // A player sitting far behind the live edge is not in a loop.
                                var rewinding = false
                                // The rewinding check applies only after an interruption.
                                // Otherwise rewinding stays false.
                                if (controller.wasInterrupted) {
                                    val offset =
                                        runCatching { player.currentLiveOffset }.getOrDefault(
                                            C.TIME_UNSET
                                        )
                                    // A known live offset decides the case: being more than 60 s
                                    // behind the live edge counts as rewinding.
                                    rewinding = if (offset != C.TIME_UNSET) {
                                        offset > TIMESHIFT_REWIND_LOOP_MAX_BEHIND_MS
                                    } else {
                                        // Without a live offset, it uses the rewind state of a
                                        // manually paused timeshift on this player. For example,
                                        // targetMs 200000, nowMs 50000 and position 80000 give
                                        // 150000 − 80000 = 70000, which exceeds 60000 and counts
                                        // as rewinding.
                                        val rewind = PlaybackState.rewindState
                                            ?.takeIf {
                                                PlaybackState.player === controller.player &&
                                                    it.isManuallyPaused && it.hasTimeshiftWindow
                                            }
                                        rewind != null &&
                                            (rewind.targetMs - rewind.nowMs) -
                                            runCatching { player.currentPosition }.getOrDefault(0L) >
                                            TIMESHIFT_REWIND_LOOP_MAX_BEHIND_MS
                                    }
                                }
                                // A player that is being recorded is never reconnected by the loop
                                // rule.
                                if (!rewinding && !controller.isRecordingThisPlayer()) {
                                    // A reconnect that held for 10 min resets the loop budget.
                                    if (now - controller.lastLoopReconnectMs > RELOAD_STALE_WINDOW_MS) {
                                        // For example, if the previous loop reconnect happened 11
                                        // min ago, the count restarts and becomes 1 below.
                                        controller.loopReconnects = 0
                                    }
                                    controller.loopReconnects++
                                    controller.lastLoopReconnectMs = now
                                    // The count is taken before the history is cleared, so the log
                                    // shows how many starts tripped the rule.
                                    val rebuffers = controller.bufferingStarts.size + 1
                                    // Clearing the history and readyStartMs keeps loop detection
                                    // off until the player reports READY again.
                                    controller.bufferingStarts.clear()
                                    controller.readyStartMs = -1L
                                    controller.beginEpisode(now)
                                    controller.ruleName = "loop"
                                    controller.logRecoveryAttempt("rebuffer-loop", controller.loopReconnects, "loop")
                                    DiagnosticLog.log(
                                        "recovery",
                                        30,
                                        "rebuffer-loop rebuffers=$rebuffers loopReconnect=${controller.loopReconnects} attempt=${controller.reconnectAttempts}",
                                        "recovery"
                                    )
                                    // The player is stopped before both the give-up path and the
                                    // reconnect path.
                                    player.stop()
                                    // With a limit of 2, the third loop reconnect inside the stale
                                    // window gives up instead of reloading.
                                    if (controller.loopReconnects > RECONNECT_ATTEMPT_LIMIT) {
                                        // Removing every callback and message also cancels any
                                        // pending repost of this monitor.
                                        controller.handler.removeCallbacksAndMessages(null)
                                        controller.resetWatchdog(clearDiagnostics = true)
                                        controller.pendingError = null
                                        controller.deferredError = null
                                        controller.gaveUp = true
                                        controller.logEpisodeEnd("gave-up")
                                        controller.publishMessage(
                                            "This channel keeps stopping to buffer, even after reconnecting.\nThe stream source may be overloaded. Try again later or pick another source."
                                        )
                                        return
                                    }
                                    // forceReload asks the recovery path to reload the source for
                                    // this loop error.
                                    controller.handleSourceError(
                                        ExoPlaybackException.createForSource(
                                            IOException("Live stream stuck in a rebuffer loop"),
                                            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                                        ),
                                        "The stream kept stopping to buffer.",
                                        "loop",
                                        forceReload = true
                                    )
                                    // No repost here, so the recovery path decides what runs next.
                                    return
                                }
                            }
                        }
                    }
                }

                // While suppression is active, the stall rules below are skipped but the watchdog
                // keeps ticking every second. Loop detection above still ran.
                if (now < controller.suppressUntilMs) {
                    controller.handler.postDelayed(this, STALL_CHECK_INTERVAL_MS)
                    return
                }

                // After at least one reconnect, with no new bytes since the last mark, and with
                // both the buffer and the byte count flat for the controller's zero-bytes delay.
                val reconnectAllowed = controller.playbackStarted &&
                    controller.reconnectAttempts > 0 &&
                    !bytesFlowing &&
                    buffered >= PlaybackRecoveryController.zeroBytesReconnectDelay(controller) &&
                    bytesStalled >= PlaybackRecoveryController.zeroBytesReconnectDelay(controller)
                // The buffer and the byte count have both been flat for at least 12 s since
                // playback started.
                val isCatchup = controller.playbackStarted &&
                    buffered >= RATE_BUFFERING_STALLED_MS &&
                    bytesStalled >= RATE_BYTES_STALLED_MS
                // Bytes are still arriving but the buffer has not grown for 18 s.
                val rateAllowed = controller.playbackStarted &&
                    bytesFlowing &&
                    buffered >= UNPLAYABLE_BUFFERING_STALLED_MS
                // The buffering episode is at least 30 s old and the buffer has been flat for 12
                // s, even before playback started.
                val initialAllowed = sinceLast >= RATE_INITIAL_STALLED_MS &&
                    buffered >= RATE_BUFFERING_STALLED_MS

                // No rule matched, so check again in one second.
                if (!reconnectAllowed && !isCatchup && !rateAllowed && !initialAllowed) {
                    controller.handler.postDelayed(this, STALL_CHECK_INTERVAL_MS)
                    return
                }

                // isCatchup outranks reconnectAllowed. For example, after a reconnect with both
                // values flat for 12 s, the cause is dead rather than dead-reconnect.
                val cause = when {
                    reconnectAllowed && !isCatchup -> "dead-reconnect" // buffer and bytes flat after a reconnect
                    isCatchup -> "dead"                   // buffer and bytes flat
                    rateAllowed -> "unplayable"           // bytes flow but the buffer does not grow
                    else -> "initial"                     // the buffer episode made no progress for 30s+
                }
                // Measure the episode from when buffering began, if known.
                val start = controller.bufferStartMs
                // If bufferStartMs is -1, the episode is measured from now instead.
                controller.beginEpisode(if (start >= 0) start else now)
                controller.ruleName = cause

                // A player that is being recorded is handed to blockForRecording and is not
                // stopped here.
                if (controller.isRecordingThisPlayer()) {
                    controller.blockForRecording(cause)
                } else {
                    player.stop()
                    // The data-without-progress error is chosen only when bytes are flowing and
                    // rateAllowed or initialAllowed holds. Every other trigger reports a
                    // connection timeout.
                    if (!rateAllowed && (!initialAllowed || !bytesFlowing)) {
                        val error = ExoPlaybackException.createForSource(
                            IOException("Live buffering made no playable progress"),
                            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                        )
                        controller.handleSourceError(
                            error,
                            PlaybackErrorUtils.describePlaybackError(error),
                            cause,
                            forceReload = true
                        )
                    } else {
                        controller.handleSourceError(
                            ExoPlaybackException.createForSource(
                                IOException("Stream data arrived without playable buffer progress"),
                                PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                            ),
                            "Stream data is arriving, but playable media could not be buffered.",
                            cause,
                            forceReload = true
                        )
                    }
                }
    }

    /**
     * The intervals and thresholds are in milliseconds. The MIN and MAX pairs clamp the
     * remote-configured loop count and window.
     */
    private companion object {
        const val STALL_CHECK_INTERVAL_MS = 1_000L
        const val VIDEO_CHECK_INTERVAL_MS = 2_200L
        const val FIRST_FRAME_TIMEOUT_MS = 10_000L
        const val VIDEO_STALL_CHECK_LIMIT = 2
        const val DIAGNOSTIC_LOG_WINDOW_MS = 30_000L
        const val READY_REBUFFER_GRACE_MS = 2_000L
        const val REBUFFER_LOOP_COUNT = 3
        const val REBUFFER_LOOP_COUNT_MIN = 2
        const val REBUFFER_LOOP_COUNT_MAX = 10
        const val REBUFFER_LOOP_WINDOW_MS = 60_000L
        const val REBUFFER_LOOP_WINDOW_MS_MIN = 20_000L
        const val REBUFFER_LOOP_WINDOW_MS_MAX = 600_000L
        const val TIMESHIFT_REWIND_LOOP_MAX_BEHIND_MS = 60_000L
        const val RELOAD_STALE_WINDOW_MS = 600_000L
        const val RECONNECT_ATTEMPT_LIMIT = 2
        const val RATE_BUFFERING_STALLED_MS = 12_000L
        const val RATE_BYTES_STALLED_MS = 12_000L
        const val UNPLAYABLE_BUFFERING_STALLED_MS = 18_000L
        const val RATE_INITIAL_STALLED_MS = 30_000L
    }
}
