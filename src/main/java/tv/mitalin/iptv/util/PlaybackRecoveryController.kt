/*
 * Watches an ExoPlayer as a Player.Listener and turns errors, stalls, frozen video, lost audio and
 * unexpected stream ends into timed retries, source switches or a final message. Every watchdog is
 * a Runnable posted on one main-looper handler, and player callbacks arm, cancel or reset these
 * tasks. reconnect and recoverVideo set pendingError and schedule retryTask, which runs
 * reconnectAction or prepare(). A recovery episode spans from the first problem to recovery, a
 * user action or giving up, and is summarised in DiagnosticLog. Status text and spinner state go
 * out to listeners bound through attachView, and reconnects pause while a recording uses the same
 * playlist.
 */
package tv.mitalin.iptv.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import app.compat.StreamHelper
import app.remoteconfig.RemoteConfig
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.PlayerStats
import tv.mitalin.iptv.data.RecordingService
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Registers itself as a player listener in init; all of its watchdog tasks are posted through the
 * handler below.
 */
class PlaybackRecoveryController(internal val player: ExoPlayer) : Player.Listener {
    /**
     * Used by shouldAutoResume: outside the suppress window, a noisy-audio pause is only undone
     * when the player is in STATE_READY.
     */
    private val playbackAllowed: () -> Boolean = { player.playbackState == Player.STATE_READY }
    /**
     * Supplies the player's buffered position, not the play position; the buffer watch treats an
     * unchanged value as no data arriving, and each call is wrapped in runCatching.
     */
    private val positionProvider: () -> Long = { player.bufferedPosition }
    /**
     * One handler per controller, so removeCallbacksAndMessages(null) clears only tasks this
     * controller posted, not other main-thread work.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Receive the status message, or null when it should be hidden; insertion order keeps
     * notifications in registration order.
     */
    internal val errorListeners = LinkedHashSet<(String?) -> Unit>()
    internal val overlayListeners = LinkedHashSet<(Boolean) -> Unit>()
    /**
     * Asked for alternative stream candidates after format, live-stream or probe errors; its
     * resolved values and seen candidates are cleared on each user tune.
     */
    internal val sourceSelector = StreamResolver()
    private var contextRef: WeakReference<Context>? = null

    /** Set once the owner shuts the player down; all recovery work stops. */
    var releaseRequested = false

    /** Until this time, pauses caused by audio becoming noisy are resumed on any device. */
    var suppressUntilMs = 0L

    /** Returns true when the current stream uses portal authentication. */
    var authCheck: (() -> Boolean)? = null

    /**
     * Counts reconnects since playback was last stable for 10 seconds; once it reaches 5, the next
     * reconnect or video recovery gives up. It also selects the retry delay.
     */
    private var reconnectAttempts = 0
    /**
     * Counts behind-live-window retries; three are allowed before that error falls through to the
     * general handling.
     */
    private var errorRetries = 0
    /**
     * Set when recovery stops; it blocks the buffer watch, audio retries and canRecoverUrl until a
     * user tune or a new recovery attempt clears it.
     */
    private var gaveUp = false
    /**
     * Non-null means a retry is scheduled or awaited for this error; retryTask does nothing
     * without it.
     */
    internal var pendingError: PlaybackException? = null
    /**
     * An error held back until onSourcePrepared finds the player idle with playWhenReady; cleared
     * whenever the player buffers or becomes ready.
     */
    private var deferredError: PlaybackException? = null
    private var overlayMessage: String? = null
    private var spinnerShown = false
    /**
     * Buffer watch state: bufferStartMs marks when the current buffering spell began (-1 when
     * none), bufferUpdateMs the last time the buffered position moved, and baselineBufferMs the
     * position last seen.
     */
    private var bufferStartMs = -1L
    private var bufferUpdateMs = -1L
    private var bufferedMs = 0L
    private var lastBufferCheckMs = -1L
    private var initialBufferMs = 0L
    private var baselineBufferMs = 0L
    /**
     * The candidate the resolver returned for the current attempt; it is remembered as working
     * only once playback is confirmed.
     */
    internal var currentSource: MediaCandidate? = null
    private var sourceUri: Uri? = null
    internal var reconnectAction: (() -> Unit)? = null
    /**
     * Set true only by recoverVideo; together with pendingError and switchingSource it makes
     * isHandlingError true.
     */
    internal var reconnecting = false
    private var videoTrackDisabled = false
    internal var switchingSource = false
    private var fastRetry = false
    /**
     * Becomes true the first time a track set includes audio, so a stream that never had audio
     * does not trigger missing-audio retries.
     */
    private var audioSeen = false
    private var audioRetries = 0
    private var hasVideoTrack = false
    private var hasAudioTrack = false
    /**
     * Time of the last portal 401 retry, and below it the last midstream 401/403 retry; each kind
     * of retry is allowed once per 60 seconds.
     */
    private var lastPortalAuthMs = -1L
    internal var lastMidstreamAuthMs = -1L
    private var autoResumePending = false
    private var playbackStarted = false
    private var firstFrameRendered = false
    /**
     * Frozen-frame watchdog state: renderedFrameMark holds the rendered frame count from the
     * previous check (-1 when unknown), and frozenFrameChecks counts consecutive checks that saw
     * no new frame.
     */
    internal var firstFrameWaitMs = -1L
    internal var renderedFrameMark = -1
    internal var lastPositionMs = -1L
    internal var frozenFrameChecks = 0
    /**
     * Recovery episode bookkeeping: recoveryStartMs is -1 when no episode is open. episodeId rises
     * for each new episode and each user tune, so a stale recording-resume task can tell it
     * belongs to an older episode.
     */
    private var recoveryStartMs = -1L
    private var episodeId = 0L
    private var ruleName: String? = null
    private var reconnectCount = 0
    private var maxBufferedMs = 0L
    private var episodeState = 0
    /**
     * blockedEpisodeId ties the recording block to the episode that set it; recordingListening
     * records whether recordingListener is registered, so it is added and removed at most once.
     */
    private var recordingBlocked = false
    private var blockedEpisodeId = -1L
    private var recordingListening = false
    /**
     * Timestamps of rebuffer stalls lasting 2 seconds or more, capped at the 16 most recent.
     */
    private val rebufferTimes = ArrayDeque<Long>()
    private var rebufferStartMs = -1L
    private var stallTrackingPaused = false
    private var liveRestartsPending = 0
    private var lastLiveRestartMs = 0L
    private var wasInterrupted = false
    /**
     * Set just before this controller seeks by itself, so the matching discontinuity is not
     * counted as a user interruption.
     */
    internal var internalSeekPending = false
    /**
     * Time of the last seek discontinuity; buffering that starts within 1.5 seconds of it is not
     * counted as a rebuffer.
     */
    private var lastDiscontinuityMs = -1L
    /**
     * Bumped on every user tune and every prepared source, giving each load a distinct generation
     * number.
     */
    internal var sourceGeneration = 0L

    /**
     * Posted with a 450 ms delay by updateBufferWatch, so short buffering spells never show a
     * spinner.
     */
    private val showSpinnerTask = Runnable { publishSpinnerState(true) }

    /**
     * Posted 10 seconds after playing starts or the first frame renders; if the player is still
     * playing, the stream counts as stable and both retry budgets start over.
     */
    private val stablePlaybackTask = Runnable {
        if (player.isPlaying) {
            reconnectAttempts = 0
            errorRetries = 0
        }
    }

    private val liveRestartResetTask = Runnable { liveRestartsPending = 0 }

    /**
     * Every 2.2 seconds while playing with a video track selected, compares the decoder's rendered
     * frame count with the previous check. Example: the mark starts at -1 and the first check sees
     * 100 and resets the counter. If the next two checks still see 100, recoverVideo runs at the
     * third check, about 6.6 seconds in. A count of -1, when counters are unavailable, never
     * counts as frozen.
     */
    private val frozenFrameTask: Runnable = object : Runnable {
        override fun run() {
            if (releaseRequested || !player.isPlaying ||
                !player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)
            ) return
            val counters = player.videoDecoderCounters
            // ensureUpdated refreshes the counters before reading, so the count reflects the
            // frames rendered so far.
            counters?.ensureUpdated()
            val frames = counters?.renderedOutputBufferCount ?: -1
            if (frames >= 0 && frames == renderedFrameMark) {
                frozenFrameChecks++
                if (frozenFrameChecks >= 2) {
                    recoverVideo("Video stopped updating")
                    return
                }
            } else {
                frozenFrameChecks = 0
            }
            renderedFrameMark = frames
            lastPositionMs = player.currentPosition
            // Reschedules itself until a guard above fails or recovery starts; onIsPlayingChanged
            // and onPlayWhenReadyChanged re-arm it.
            handler.postDelayed(this, 2_200L)
        }
    }

    /**
     * Fires 1.5 seconds after a track change shows video without audio on a stream that earlier
     * had audio. It does nothing if audio came back or recovery is already under way. The callers
     * stop scheduling it after two such reconnects until audio returns.
     */
    private val audioRetryTask = Runnable {
        if (releaseRequested || hasAudioTrack || !hasVideoTrack || gaveUp || pendingError != null) return@Runnable
        audioRetries++
        val error = ExoPlaybackException.createForSource(
            IOException("Audio track missing"), PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        )
        reconnect(error, "The stream lost its audio.", "missing-audio")
    }

    /**
     * Runs once a second during a buffering spell, and the stall timer restarts whenever the
     * buffered position moves. If the position stays unchanged for the configured window, a
     * counted zero-bytes reconnect starts. Example: with the default 6000 ms, a spell that began
     * at 0 with no movement reconnects at the tick near 6000 ms.
     */
    private val bufferTickTask: Runnable = object : Runnable {
        override fun run() {
            if (releaseRequested || gaveUp || recordingBlocked || pendingError != null ||
                !player.playWhenReady || player.playbackState != Player.STATE_BUFFERING
            ) return
            val now = SystemClock.elapsedRealtime()
            lastBufferCheckMs = now
            // maxBufferedMs keeps the largest buffered duration seen in the episode, for the
            // episode-end log.
            bufferedMs = player.totalBufferedDuration.coerceAtLeast(0L)
            if (bufferedMs > maxBufferedMs) maxBufferedMs = bufferedMs
            val position = runCatching { positionProvider() }.getOrDefault(0L)
            if (position != baselineBufferMs) {
                baselineBufferMs = position
                bufferUpdateMs = now
            }
            // bufferUpdateMs is first set when the watch starts, so the window is measured from
            // the last movement, or from the start of buffering if nothing moved.
            if (now - bufferUpdateMs >= zeroBytesReconnectMs()) {
                val error = ExoPlaybackException.createForSource(
                    IOException("No data received"), PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                )
                reconnect(error, "The stream stopped sending data.", "zero-bytes", countReconnect = true)
                return
            }
            handler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Any change in recording state re-checks whether auto-reconnect can resume.
     */
    private val recordingListener: (Boolean) -> Unit = { scheduleRecordingResume() }

    /**
     * Runs 750 ms after scheduleRecordingResume. It acts only for the episode that was blocked and
     * only once the recording no longer uses this player's playlist, then reconnects under the
     * rule that caused the block.
     */
    private val recordingResumeTask = Runnable {
        if (!recordingBlocked || blockedEpisodeId != episodeId || isRecordingThisPlayer()) return@Runnable
        val rule = ruleName
        // Clearing the block and its message first lets the buffer watch, which skips blocked
        // states, run again once the reconnect starts.
        stopRecordingWatch()
        publishMessage(null)
        val error = ExoPlaybackException.createForSource(
            IOException(rule ?: "recording-block"), PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        )
        reconnect(error, "Unable to resume playback.", rule, countReconnect = true)
    }

    /**
     * Performs the scheduled retry with the registered reconnect action, or with player.prepare()
     * when none is registered; it is skipped if the error was cleared or playback paused in the
     * meantime.
     */
    private val retryTask = Runnable {
        if (releaseRequested || pendingError == null || !player.playWhenReady) return@Runnable
        val action = reconnectAction
        if (action != null) action() else player.prepare()
    }

    init {
        player.addListener(this)
    }

    /**
     * Resumes after a noisy-audio pause unless the controller was released or playback already
     * resumed.
     */
    private val resumeTask = Runnable {
        autoResumePending = false
        if (!releaseRequested && !player.playWhenReady) {
            player.play()
        }
    }

    /**
     * The no-data window comes from remote config and defaults to 6000 ms if the read fails. It is
     * clamped to 3–30 seconds, so a configured 1000 ms becomes 3000 ms.
     */
    private fun zeroBytesReconnectMs(): Long =
        runCatching { RemoteConfig.getLong("live.recovery.zeroBytesReconnectMs", 6000L) }
            .getOrDefault(6000L)
            .coerceIn(3_000L, 30_000L)

    /** Binds a status view to recovery messages; the returned function unbinds it. */
    fun attachView(view: TextView): () -> Unit {
        // Keeps only a weak reference to the application context, used later for the TV check in
        // shouldAutoResume.
        contextRef = WeakReference(view.context.applicationContext ?: view.context)
        // Weak, so the listeners do not keep a destroyed view alive; once the view is collected,
        // they do nothing.
        val reference = WeakReference(view)
        val messageListener: (String?) -> Unit = { message ->
            reference.get()?.let { textView ->
                textView.text = message
                textView.visibility = if (message != null) View.VISIBLE else View.GONE
            }
        }
        // The spinner listener only hides the text when the spinner shows; it never reveals the
        // text, which is left to the message listener.
        val spinnerListener: (Boolean) -> Unit = { visible ->
            reference.get()?.let { textView ->
                if (visible) textView.visibility = View.GONE
            }
        }
        errorListeners.add(messageListener)
        // Replays the current message and spinner state, so a newly bound view matches the
        // controller at once.
        messageListener(overlayMessage)
        overlayListeners.add(spinnerListener)
        spinnerListener(spinnerShown)
        // A new view means new render output, so the frozen-frame comparison starts fresh instead
        // of using the old count.
        renderedFrameMark = -1
        lastPositionMs = -1L
        frozenFrameChecks = 0
        firstFrameWaitMs = -1L
        return {
            errorListeners.remove(messageListener)
            overlayListeners.remove(spinnerListener)
        }
    }

    /**
     * Stops the buffer ticks and any pending spinner, and clears every buffer watch field; callers
     * pass false while a retry is pending so its spinner stays visible.
     */
    private fun resetBufferWatch(hideSpinner: Boolean) {
        handler.removeCallbacks(bufferTickTask)
        handler.removeCallbacks(showSpinnerTask)
        if (hideSpinner) {
            publishSpinnerState(false)
        }
        bufferStartMs = -1L
        bufferUpdateMs = -1L
        bufferedMs = 0L
        lastBufferCheckMs = -1L
        initialBufferMs = 0L
        baselineBufferMs = 0L
    }

    /**
     * Leaves the recording-blocked state entirely: the flag, its episode, the pending resume and
     * the service listener.
     */
    internal fun stopRecordingWatch() {
        recordingBlocked = false
        blockedEpisodeId = -1L
        handler.removeCallbacks(recordingResumeTask)
        if (recordingListening) {
            RecordingService.listeners.remove(recordingListener)
            recordingListening = false
        }
    }

    /**
     * Closes the open episode; with none open it returns without touching the counters. Only
     * episodes that mattered are logged: a reconnect, a recording block, giving up, or lasting 2
     * seconds. Example: a 1500 ms recovered episode with no reconnects is dropped silently, while
     * the same episode with one reconnect is logged.
     */
    internal fun endEpisode(outcome: String) {
        val startMs = recoveryStartMs
        if (startMs < 0L) return
        recoveryStartMs = -1L
        val durationMs = (SystemClock.elapsedRealtime() - startMs).coerceAtLeast(0L)
        if (reconnectCount > 0 || recordingBlocked || outcome == "gave-up" || durationMs >= 2_000L) {
            val ruleSuffix = ruleName?.let { " rule=$it" } ?: ""
            DiagnosticLog.log(
                "recovery", 30,
                "episode end id=$episodeId outcome=$outcome ms=$durationMs reconnects=$reconnectCount" +
                    " attempts=$reconnectAttempts maxBufferedMs=$maxBufferedMs$ruleSuffix",
                "recovery-episode"
            )
        }
        reconnectCount = 0
        maxBufferedMs = 0L
        ruleName = null
        episodeState = 0
    }

    /**
     * Opens an episode only if none is open, so repeated failures within one episode share one id,
     * start time and reconnect count.
     */
    private fun beginEpisode(nowMs: Long) {
        if (recoveryStartMs >= 0L) return
        recoveryStartMs = nowMs
        episodeId += 1L
        reconnectCount = 0
        maxBufferedMs = 0L
        ruleName = null
        episodeState = 0
    }

    /** Whether a pause caused by audio becoming noisy should be undone automatically. */
    private fun shouldAutoResume(withinSuppressWindow: Boolean): Boolean {
        // Inside the suppress window this returns true on any device. Outside it, a non-TV device
        // never auto-resumes, and a TV does only when playback has started and the player is
        // ready. If no context is found, the TV check is skipped.
        if (releaseRequested || PlaybackState.isPlaybackPaused) return false
        if (!withinSuppressWindow && SystemClock.elapsedRealtime() >= suppressUntilMs) {
            // Prefers the shared player view's context, then the attached view's, then the
            // application's.
            val context: Context? = PlaybackState.playerView?.context
                ?: contextRef?.get()
                ?: IptvApplication.appContext
            if (context != null) {
                val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // Counts as a TV when the UI mode is television or the package manager reports the
                // leanback or television feature.
                val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    context.packageManager.let {
                        it.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            it.hasSystemFeature("android.hardware.type.television")
                    }
                if (!isTv) return false
            }
            if (!playbackStarted || !playbackAllowed()) return false
        }
        return true
    }

    /**
     * Logs only when diagnostic logging is on, so decoder counters and position are read only in
     * that case.
     */
    private fun logRecoveryEvent(reason: String, attempt: Int = reconnectAttempts, rule: String? = null) {
        if (DiagnosticLog.isLoggingEnabled()) {
            val counters = player.videoDecoderCounters
            counters?.ensureUpdated()
            val renderedFrames = counters?.renderedOutputBufferCount ?: -1
            val positionMs = player.currentPosition
            val ruleSuffix = rule?.let { " rule=$it" } ?: ""
            DiagnosticLog.log(
                "recovery", 30,
                "reason=$reason attempt=$attempt renderedFrames=$renderedFrames posMs=$positionMs$ruleSuffix",
                "recovery"
            )
        }
    }

    /** Pauses auto-reconnect while a recording or download uses the same playlist. */
    private fun blockForRecording(rule: String) {
        // Opens or reuses the episode, then clears every pending retry and source switch; from
        // here it waits for the recording listener or a user action instead of reconnecting.
        beginEpisode(SystemClock.elapsedRealtime())
        ruleName = rule
        val wasBlocked = recordingBlocked
        recordingBlocked = true
        blockedEpisodeId = episodeId
        pendingError = null
        deferredError = null
        reconnecting = false
        switchingSource = false
        fastRetry = false
        handler.removeCallbacks(retryTask)
        handler.removeCallbacks(bufferTickTask)
        handler.removeCallbacks(showSpinnerTask)
        if (!recordingListening) {
            RecordingService.listeners.add(recordingListener)
            recordingListening = true
        }
        // Logs only on the transition into the blocked state, so repeated failures while blocked
        // add no log lines.
        if (!wasBlocked) {
            DiagnosticLog.log(
                "recovery", 30,
                "recording-blocked id=$episodeId rule=$rule download=${RecordingService.isDownload}",
                "recovery-block"
            )
        }
        publishMessage(
            if (RecordingService.isDownload) {
                "Download in progress on this playlist — auto-reconnect is paused so your download isn't interrupted.\nChange channels, press Go Live, or wait for it to finish."
            } else {
                "Recording in progress on this playlist — auto-reconnect is paused to protect your recording.\nChange channels, press Go Live, or wait for the recording to finish."
            }
        )
    }

    internal fun publishMessage(message: String?) {
        overlayMessage = message
        // A non-null message forces the spinner off, so text and spinner are never shown together.
        if (message != null) {
            publishSpinnerState(false)
        }
        // Iterates over a copy, so a listener that unbinds during the call does not break the
        // loop.
        errorListeners.toList().forEach { it(message) }
    }

    internal fun publishSpinnerState(visible: Boolean) {
        // The spinner is reported visible only when no message is displayed, whatever the caller
        // asked for.
        val current = visible && overlayMessage == null
        spinnerShown = current
        overlayListeners.toList().forEach { it(current) }
    }

    /**
     * True only when a recording is active, this player is the shared current player, and its
     * channel's playlist id is positive and equals the recording's; a missing channel gives 0 and
     * therefore false.
     */
    private fun isRecordingThisPlayer(): Boolean {
        if (!RecordingService.active) return false
        val playlistId = if (PlaybackState.player === player) PlaybackState.currentChannel?.playlistId ?: 0L else 0L
        return playlistId > 0L && playlistId == RecordingService.playlistId
    }

    /** Handles frozen video or a missing first frame by restarting the stream. */
    private fun recoverVideo(reason: String) {
        // Does nothing while paused; with a recording on the same playlist it blocks instead of
        // restarting.
        if (releaseRequested || !player.playWhenReady) return
        beginEpisode(SystemClock.elapsedRealtime())
        if (isRecordingThisPlayer()) {
            blockForRecording("frozen-video")
            return
        }
        // Before any first frame has rendered the failure counts as a first-frame timeout; after
        // that, it counts as frozen video.
        val rule = if (firstFrameRendered) "frozen-video" else "first-frame-timeout"
        ruleName = rule
        logRecoveryEvent(rule)
        // Cancels every task this controller posted, including the frozen-frame watchdog, before
        // restarting.
        handler.removeCallbacksAndMessages(null)
        resetBufferWatch(true)
        // While attempts remain, the video track is disabled before stop(), and restoreVideoTrack
        // turns it back on. A failure changing the parameters is ignored and leaves
        // videoTrackDisabled false.
        if (reconnectAttempts < 5) {
            runCatching {
                val parameters = player.trackSelectionParameters
                player.trackSelectionParameters =
                    parameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build()
                videoTrackDisabled = true
            }
        }
        player.stop()
        pendingError = null
        deferredError = null
        fastRetry = false
        val error = ExoPlaybackException.createForSource(IOException(reason), PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        val attempts = reconnectAttempts
        // Uses the same five-attempt budget as reconnect, but this path always counts a reconnect
        // for the episode and for PlayerStats, keyed by the low 16 bits of the player's identity
        // hash.
        if (attempts < 5) {
            gaveUp = false
            reconnectAttempts = attempts + 1
            reconnectCount++
            PlayerStats.byPlayer.get(System.identityHashCode(player) and 0xffff)?.let { it.reconnects++ }
            PlayerFactory.clearMediaSourceCache()
            pendingError = error
            reconnecting = true
            sourceUri = player.currentMediaItem?.localConfiguration?.uri
            publishMessage(null)
            // Shows the spinner right away instead of after the buffer watch delay.
            publishSpinnerState(true)
            scheduleRetry()
        } else {
            // On the give-up path, video is re-enabled before the final message shows.
            restoreVideoTrack()
            gaveUp = true
            reconnecting = false
            endEpisode("gave-up")
            publishMessage("Unable to recover video after 5 attempts.\n$reason.")
        }
    }

    /** Counts the user's tunes; a load started for one tune checks it is still the latest. */
    @Volatile var userTuneCount: Long = 0L
        private set

    /** True once the shared state released this controller. */
    val released: Boolean get() = releaseRequested

    /** True when [url] of group [categoryId] is what this controller's player is playing, so it can reload it itself. */
    fun canRecoverUrl(categoryId: String, url: String?): Boolean =
        !releaseRequested && !gaveUp && url != null &&
            PlaybackState.player === player && PlaybackState.currentCategoryId == categoryId &&
            player.currentMediaItem?.localConfiguration?.uri?.toString() == url

    /**
     * Resets the controller for a channel the user chose. It closes the episode and bumps the
     * episode and source generations, so queued work from the old channel no longer matches. It
     * also cancels every task, re-enables video, and clears all retry budgets, resolver state,
     * track flags and stall history.
     */
    fun onUserTuned() {
        userTuneCount += 1L
        SystemClock.elapsedRealtime()
        endEpisode("user-tuned")
        stopRecordingWatch()
        episodeId += 1L
        sourceGeneration += 1L
        autoResumePending = false
        handler.removeCallbacksAndMessages(null)
        resetBufferWatch(true)
        restoreVideoTrack()
        reconnectAttempts = 0
        errorRetries = 0
        lastPortalAuthMs = -1L
        lastMidstreamAuthMs = -1L
        pendingError = null
        deferredError = null
        reconnecting = false
        switchingSource = false
        currentSource = null
        sourceSelector.resolvedUri = null
        sourceSelector.resolvedType = null
        sourceSelector.seenCandidates.clear()
        audioSeen = false
        audioRetries = 0
        fastRetry = false
        hasVideoTrack = false
        hasAudioTrack = false
        firstFrameRendered = false
        firstFrameWaitMs = -1L
        playbackStarted = false
        gaveUp = false
        publishMessage(null)
        renderedFrameMark = -1
        lastPositionMs = -1L
        frozenFrameChecks = 0
        rebufferTimes.clear()
        rebufferStartMs = -1L
        stallTrackingPaused = false
        liveRestartsPending = 0
        lastLiveRestartMs = 0L
        wasInterrupted = false
        internalSeekPending = false
        lastDiscontinuityMs = -1L
        // Starts a fresh buffer watch at once if the player is already buffering with
        // playWhenReady.
        updateBufferWatch()
    }

    /**
     * Every change in isPlaying stops the stability, live-restart and frozen-frame timers and
     * resets the frame marks, so they always measure from the latest transition.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        handler.removeCallbacks(stablePlaybackTask)
        handler.removeCallbacks(liveRestartResetTask)
        handler.removeCallbacks(frozenFrameTask)
        renderedFrameMark = -1
        firstFrameWaitMs = -1L
        lastPositionMs = -1L
        frozenFrameChecks = 0
        if (isPlaying) {
            playbackStarted = true
            stallTrackingPaused = false
            stopRecordingWatch()
            // An episode ends as recovered here only when there is no video to wait for or a frame
            // has rendered; episodes opened by recoverVideo end in onRenderedFirstFrame instead.
            if (recoveryStartMs >= 0L &&
                (!player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO) || firstFrameRendered) &&
                ruleName != "frozen-video" && ruleName != "first-frame-timeout"
            ) {
                endEpisode("recovered")
            }
            // A candidate is remembered as working under the same condition, so a source that
            // plays audio but never renders video is not stored.
            if (!player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO) || firstFrameRendered) {
                sourceSelector.rememberCandidate(currentSource)
            }
            resetBufferWatch(true)
            pendingError = null
            reconnecting = false
            switchingSource = false
            fastRetry = false
            handler.removeCallbacks(retryTask)
            publishMessage(null)
            deferredError = null
            // After 10 seconds of playing the retry budgets reset; when live restarts are pending,
            // a 120-second timer clears them.
            handler.postDelayed(stablePlaybackTask, 10_000L)
            if (liveRestartsPending > 0) {
                handler.postDelayed(liveRestartResetTask, 120_000L)
            }
            // Frozen-frame checks begin 2.2 seconds after playing starts.
            handler.postDelayed(frozenFrameTask, 2_200L)
        }
    }

    /**
     * A pause either schedules an automatic resume or tears down all watchdogs. A resume re-arms
     * the retry, the buffer watch, the recording resume, the audio retry and the frozen-frame
     * watchdog as the current state requires.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (!playWhenReady) {
            val withinSuppressWindow = SystemClock.elapsedRealtime() < suppressUntilMs
            // Audio-becoming-noisy pauses (e.g. HDMI changes on TVs) are undone after a short delay.
            if (!releaseRequested && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY &&
                shouldAutoResume(withinSuppressWindow)
            ) {
                // The resume runs after 350 ms; a later pause or play cancels it.
                autoResumePending = withinSuppressWindow
                handler.removeCallbacks(resumeTask)
                handler.postDelayed(resumeTask, 350L)
                return
            }
            autoResumePending = false
            handler.removeCallbacks(resumeTask)
            // A user pause after playback started closes the episode, and any pause after start
            // marks playback as interrupted.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST && playbackStarted) {
                endEpisode("user-paused")
            }
            if (playbackStarted) {
                wasInterrupted = true
            }
            rebufferStartMs = -1L
            handler.removeCallbacks(retryTask)
            handler.removeCallbacks(stablePlaybackTask)
            handler.removeCallbacks(liveRestartResetTask)
            handler.removeCallbacks(bufferTickTask)
            handler.removeCallbacks(audioRetryTask)
            handler.removeCallbacks(recordingResumeTask)
            resetBufferWatch(true)
            handler.removeCallbacks(frozenFrameTask)
            renderedFrameMark = -1
            lastPositionMs = -1L
            frozenFrameChecks = 0
            return
        }
        autoResumePending = false
        handler.removeCallbacks(resumeTask)
        // A retry held while paused gets its spinner back, now that playback is wanted again.
        if (pendingError != null && overlayMessage == null) {
            publishSpinnerState(true)
        }
        // scheduleRetry posts only when pendingError is set, so this does nothing without a
        // pending error.
        scheduleRetry()
        updateBufferWatch()
        if (recordingBlocked && !isRecordingThisPlayer()) {
            scheduleRecordingResume()
        }
        // Re-arms the missing-audio retry under the same conditions as onTracksChanged, because
        // the pause cancelled it.
        if (hasVideoTrack && !hasAudioTrack && audioSeen && !gaveUp && pendingError == null && audioRetries < 2) {
            handler.removeCallbacks(audioRetryTask)
            handler.postDelayed(audioRetryTask, 1_500L)
        }
        if (player.playbackState == Player.STATE_READY) {
            handler.removeCallbacks(frozenFrameTask)
            handler.postDelayed(frozenFrameTask, 2_200L)
        }
    }

    /**
     * Entering buffering or ready drops a deferred error. Buffering after playback started marks a
     * rebuffer start, unless playback is paused, stall tracking is off, or a seek happened in the
     * last 1.5 seconds. Ready records the rebuffer if it lasted 2 seconds. Example: buffering at
     * 10000 ms then ready at 12500 ms adds 12500, while ready at 11500 ms adds nothing.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
            deferredError = null
        }
        val now = SystemClock.elapsedRealtime()
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                val recentSeek = lastDiscontinuityMs >= 0L && now - lastDiscontinuityMs < 1_500L
                if (rebufferStartMs < 0L && playbackStarted && player.playWhenReady && !stallTrackingPaused &&
                    !recentSeek && !releaseRequested
                ) {
                    rebufferStartMs = now
                }
            }
            Player.STATE_READY -> {
                val startMs = rebufferStartMs
                if (startMs >= 0L && now - startMs >= 2_000L) {
                    rebufferTimes.addLast(now)
                    while (rebufferTimes.size > 16) {
                        rebufferTimes.removeFirst()
                    }
                }
                rebufferStartMs = -1L
            }
            else -> rebufferStartMs = -1L
        }
        updateBufferWatch()
        // Non-live items are allowed to end.
        val nonLivePlayback = PlaybackState.player === player && PlaybackState.mediaSessionHolder != null
        if (playbackState == Player.STATE_ENDED && player.playWhenReady && !nonLivePlayback) {
            val error = ExoPlaybackException.createForSource(
                IOException("Live stream ended unexpectedly"), PlaybackException.ERROR_CODE_IO_UNSPECIFIED
            )
            reconnect(error, "The live stream ended unexpectedly.")
        }
    }

    /**
     * Cancels everything and clears the recovery state, then picks a path. Behind-live-window
     * seeks back, up to 3 times. A portal 401 after playback started reconnects once per 60
     * seconds. Other failures may switch source, reconnect or give up.
     */
    override fun onPlayerError(error: PlaybackException) {
        autoResumePending = false
        handler.removeCallbacksAndMessages(null)
        resetBufferWatch(true)
        pendingError = null
        deferredError = null
        reconnecting = false
        switchingSource = false
        fastRetry = false
        // Jumps to the live edge and re-prepares without using the reconnect budget; while paused,
        // the retry is still counted but nothing else happens.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            val retries = errorRetries
            if (retries < 3) {
                errorRetries = retries + 1
                if (player.playWhenReady) {
                    // Marks the seek as internal, so onPositionDiscontinuity does not count it as
                    // a user interruption.
                    internalSeekPending = true
                    wasInterrupted = false
                    player.seekToDefaultPosition()
                    player.prepare()
                    player.playWhenReady = true
                }
                return
            }
        }
        val httpStatus = PlaybackErrorUtils.getHttpResponseCode(error)
        val portalAuth = authCheck?.invoke() == true
        // Takes this branch for everything except a 401 on a portal-authenticated stream after
        // playback started, which is handled at the end.
        if (httpStatus != 401 || !playbackStarted || !portalAuth) {
            // A midstream 401 or 403 on a non-portal stream gets one cache-clearing reconnect, and
            // another within 60 seconds gives up. Example: a 403 at 100000 ms reconnects, another
            // at 130000 ms gives up, and one at 170000 ms would reconnect again.
            if (playbackStarted && !portalAuth && (httpStatus == 403 || httpStatus == 401)) {
                val now = SystemClock.elapsedRealtime()
                val lastAuthMs = lastMidstreamAuthMs
                if (lastAuthMs >= 0L && now - lastAuthMs < 60_000L) {
                    gaveUp = true
                    endEpisode("gave-up")
                    publishMessage(PlaybackErrorUtils.describePlaybackError(error))
                    return
                }
                lastMidstreamAuthMs = now
                PlayerFactory.clearMediaSourceCache()
                reconnect(error, PlaybackErrorUtils.describePlaybackError(error), "midstream-auth-$httpStatus")
                return
            }
            // Takes the URI from the current media item, or from the shared stream URL when this
            // controller's player is the current one.
            val mediaItem = player.currentMediaItem
            val uri = mediaItem?.localConfiguration?.uri
                ?: PlaybackState.streamUrl
                    ?.takeIf { PlaybackState.player === player }
                    ?.let { Uri.parse(it) }
            val mimeType = mediaItem?.localConfiguration?.mimeType
                ?: currentSource?.mimeType
            val fallbackUri = uri != null && StreamHelper.isLiveStreamUri(uri)
            val formatError = PlaybackErrorUtils.isFormatError(error)
            // A 400, 404 or 415 on a resolved candidate before playback ever started counts as a
            // failed probe.
            val probeFailed = currentSource != null && !playbackStarted &&
                listOf(400, 404, 415).contains(PlaybackErrorUtils.getHttpResponseCode(error))
            // When the resolver returns another candidate, switches to it with a 100 ms retry,
            // without using a reconnect attempt.
            if (formatError || fallbackUri || probeFailed) {
                val candidate = sourceSelector.resolve(uri, mimeType, error)
                if (candidate != null) {
                    gaveUp = false
                    currentSource = candidate
                    switchingSource = true
                    pendingError = error
                    sourceUri = player.currentMediaItem?.localConfiguration?.uri
                    publishMessage(null)
                    publishSpinnerState(true)
                    scheduleRetry()
                    return
                }
            }
            val message = PlaybackErrorUtils.describePlaybackError(error)
            // If no switch is possible, a recoverable error goes through the five-attempt
            // reconnect, tagged with its error code name; any other error ends the episode with
            // the error's description.
            if (PlaybackErrorUtils.isRecoverableError(error, playbackStarted)) {
                reconnect(error, message, "error:" + error.errorCodeName)
                return
            }
            gaveUp = true
            endEpisode("gave-up")
            publishMessage(message)
            return
        }
        // For a portal 401 after playback started, the first one, or one at least 60 seconds after
        // the last, reconnects; another within 60 seconds gives up with the access-denied message.
        val now = SystemClock.elapsedRealtime()
        val lastAuthMs = lastPortalAuthMs
        if (lastAuthMs < 0L || now - lastAuthMs >= 60_000L) {
            lastPortalAuthMs = now
            reconnect(error, PlaybackErrorUtils.describePlaybackError(error), "portal-auth-401")
            return
        }
        gaveUp = true
        endEpisode("gave-up")
        publishMessage("The provider denied access (HTTP 401).\nAnother device may be using this Stalker portal session.")
    }

    /**
     * The first rendered frame confirms recovery. It closes any open episode, including video-rule
     * ones, and lifts a recording block; while playing, it also stores the candidate and restarts
     * the 10-second stability timer.
     */
    override fun onRenderedFirstFrame() {
        firstFrameRendered = true
        firstFrameWaitMs = -1L
        if (recoveryStartMs >= 0L) {
            endEpisode("recovered")
        }
        if (recordingBlocked) {
            stopRecordingWatch()
            publishMessage(null)
        }
        if (player.isPlaying) {
            sourceSelector.rememberCandidate(currentSource)
            handler.removeCallbacks(stablePlaybackTask)
            handler.postDelayed(stablePlaybackTask, 10_000L)
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Empty track groups are ignored, leaving the previous track flags in place.
        if (releaseRequested || tracks.groups.isEmpty()) return
        val hasVideo = tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO }
        val hasAudio = tracks.groups.any { it.type == C.TRACK_TYPE_AUDIO }
        hasVideoTrack = hasVideo
        hasAudioTrack = hasAudio
        // Any audio clears the missing-audio state and its retry budget.
        if (hasAudio) {
            audioSeen = true
            audioRetries = 0
            handler.removeCallbacks(audioRetryTask)
            return
        }
        // Video without audio on a stream that earlier had audio schedules a missing-audio
        // reconnect after 1.5 seconds, at most twice until audio returns.
        if (hasVideo && audioSeen && !gaveUp && pendingError == null && audioRetries < 2) {
            handler.removeCallbacks(audioRetryTask)
            handler.postDelayed(audioRetryTask, 1_500L)
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Only seeks count; other discontinuities leave the seek timestamp unchanged.
        if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
            lastDiscontinuityMs = SystemClock.elapsedRealtime()
            if (internalSeekPending) {
                internalSeekPending = false
                return
            }
            // A seek that this controller did not start, after playback began, marks playback as
            // interrupted.
            if (playbackStarted) {
                wasInterrupted = true
            }
        }
    }

    /**
     * Undoes the video disable from recoverVideo; the flag is cleared first, so a failing
     * parameter change is not attempted again.
     */
    internal fun restoreVideoTrack() {
        if (videoTrackDisabled) {
            videoTrackDisabled = false
            runCatching {
                val parameters = player.trackSelectionParameters
                player.trackSelectionParameters =
                    parameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build()
            }
        }
    }

    /**
     * Replaces any queued retry. Normal reconnects wait the configured first delay for attempts 0
     * and 1 (default 300 ms, clamped to 100–5000 ms), then the table values. Source switches and
     * fast retries wait 100 ms. Example: 3 attempts read index 2, which is 4000 ms.
     */
    private fun scheduleRetry() {
        handler.removeCallbacks(retryTask)
        if (pendingError != null && player.playWhenReady) {
            val delayMs = if (!switchingSource && !fastRetry) {
                val attempts = reconnectAttempts
                if (attempts <= 1) {
                    runCatching { RemoteConfig.getLong("live.recovery.firstRetryDelayMs", 300L) }
                        .getOrDefault(300L)
                        .coerceIn(100L, 5_000L)
                } else {
                    RETRY_DELAYS_MS[(attempts - 1).coerceIn(0, 4)]
                }
            } else {
                100L
            }
            handler.postDelayed(retryTask, delayMs)
        }
    }

    private fun scheduleRecordingResume() {
        // Schedules the resume check only while blocked in the current episode, once the recording
        // no longer targets this playlist, and while playback is wanted.
        if (!releaseRequested && recordingBlocked && blockedEpisodeId == episodeId &&
            !isRecordingThisPlayer() && player.playWhenReady
        ) {
            handler.removeCallbacks(recordingResumeTask)
            handler.postDelayed(recordingResumeTask, 750L)
        }
    }

    /**
     * Shared reconnect path: cancels all tasks, clears the recovery state, opens or continues an
     * episode and records the rule. With a recording on this playlist it blocks instead.
     * Otherwise, within five attempts, it stores the error and schedules the retry; a sixth call
     * without a stable-playback reset gives up with the message.
     */
    private fun reconnect(
        error: PlaybackException,
        message: String,
        rule: String? = null,
        countReconnect: Boolean = false
    ) {
        autoResumePending = false
        handler.removeCallbacksAndMessages(null)
        resetBufferWatch(true)
        pendingError = null
        deferredError = null
        reconnecting = false
        switchingSource = false
        fastRetry = false
        beginEpisode(SystemClock.elapsedRealtime())
        if (rule != null) {
            ruleName = rule
        }
        if (isRecordingThisPlayer()) {
            blockForRecording(rule ?: ("source:" + error.errorCodeName))
            return
        }
        val attempts = reconnectAttempts
        if (attempts < 5) {
            gaveUp = false
            reconnectAttempts = attempts + 1
            // Only callers passing countReconnect raise the episode's reconnect count and
            // PlayerStats; the attempt budget is used either way.
            if (countReconnect) {
                reconnectCount++
                PlayerStats.byPlayer.get(System.identityHashCode(player) and 0xffff)?.let { it.reconnects++ }
            }
            PlayerFactory.clearMediaSourceCache()
            logRecoveryEvent("source:" + error.errorCodeName, rule = rule)
            pendingError = error
            sourceUri = player.currentMediaItem?.localConfiguration?.uri
            publishMessage(null)
            publishSpinnerState(true)
            scheduleRetry()
            return
        }
        gaveUp = true
        endEpisode("gave-up")
        publishMessage("Unable to reconnect after 5 attempts.\n$message")
    }

    /** True while a recovery of an earlier error runs (a retry, reconnect or source switch is pending). */
    val isHandlingError: Boolean get() = pendingError != null || reconnecting || switchingSource

    /**
     * Hands an error found outside the player (e.g. the provider's offline placeholder stream) to
     * recovery; [message] is what the player shows if recovery gives up.
     */
    fun handlePlaybackError(error: PlaybackException, message: String) {
        reconnect(error, message)
    }

    /** Registers the action used to retune the stream and resumes a retry deferred while idle. */
    fun onSourcePrepared(action: () -> Unit) {
        // Called for each newly prepared source, which gets a new generation and fresh frame
        // marks. A deferred error becomes pending and is retried only when the player is idle and
        // playback is wanted.
        reconnectAction = action
        sourceGeneration += 1L
        renderedFrameMark = -1
        lastPositionMs = -1L
        frozenFrameChecks = 0
        firstFrameWaitMs = -1L
        if (!releaseRequested && deferredError != null && pendingError == null) {
            if (player.playWhenReady && player.playbackState == Player.STATE_IDLE) {
                pendingError = deferredError
                deferredError = null
                scheduleRetry()
            }
        }
    }

    fun shouldRefreshPortalToken(portalStreamUrl: String, token: String?): Boolean {
        // URLs with the direct prefix never refresh. Others refresh when the token is missing or
        // blank, when the last rule was a portal 401, or while any reconnect attempt is counted.
        if (portalStreamUrl.startsWith("stalker:direct:", ignoreCase = true)) {
            return false
        }
        return token == null || token.isBlank() || ruleName == "portal-auth-401" || reconnectAttempts > 0
    }

    /**
     * Starts or continues the buffer watch while playback is wanted and the player is buffering
     * with no recovery, block or give-up active. On the first call of a spell it records the start
     * time, buffered duration and position, and opens an episode if playback had started. In every
     * other case it resets the watch.
     */
    private fun updateBufferWatch() {
        handler.removeCallbacks(bufferTickTask)
        handler.removeCallbacks(showSpinnerTask)
        if (!releaseRequested && !gaveUp && !recordingBlocked && player.playWhenReady &&
            player.playbackState == Player.STATE_BUFFERING && pendingError == null
        ) {
            if (bufferStartMs < 0L) {
                val now = SystemClock.elapsedRealtime()
                bufferStartMs = now
                bufferUpdateMs = now
                lastBufferCheckMs = now
                bufferedMs = player.totalBufferedDuration.coerceAtLeast(0L)
                val position = runCatching { positionProvider() }.getOrDefault(0L)
                initialBufferMs = position
                baselineBufferMs = position
                if (playbackStarted && recoveryStartMs < 0L) {
                    beginEpisode(now)
                }
            }
            // The spinner appears after 450 ms unless it is already shown or a message covers it.
            if (!spinnerShown && overlayMessage == null) {
                handler.postDelayed(showSpinnerTask, 450L)
            }
            handler.postDelayed(bufferTickTask, 1_000L)
            return
        }
        // Keeps the spinner while a retry is pending or deferred with no message, so it stays up
        // through the retry delay; in every other case it is hidden.
        resetBufferWatch(
            !(!releaseRequested && !gaveUp && !recordingBlocked && player.playWhenReady &&
                (pendingError != null || deferredError != null) && overlayMessage == null)
        )
    }

    companion object {
        /**
         * Indexed by reconnectAttempts minus one and clamped to the last entry, so attempt counts
         * of 2 and up map to 2, 4, 8 and then 10 seconds.
         */
        private val RETRY_DELAYS_MS = longArrayOf(1000L, 2000L, 4000L, 8000L, 10000L)
    }
}
