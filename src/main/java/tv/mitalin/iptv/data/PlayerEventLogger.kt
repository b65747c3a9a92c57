/*
 * Turns one ExoPlayer's analytics callbacks into diagnostic log lines, with rate limits and
 * dedupe, and keeps running counters for tunes, errors, recoveries, rebuffers, dropped frames and
 * load errors. attach gives each logger a fresh id, stores it in instances and registers it as a
 * listener; onPlayerReleased removes it and logs a summary of the counters. A tune starts at
 * onMediaItemTransition, which resets playing and firstFrameShown so the next first frame is timed
 * from tuneStartMs. Rebuffer windows open on BUFFERING only after playback has begun, and
 * endRebuffer closes them from several callbacks. onPlayerError sets recovering, so the next IDLE
 * to BUFFERING change counts as a recovery attempt.
 */
package tv.mitalin.iptv.data

import android.os.SystemClock
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * playerId goes into every message as p= and into most channel names, so lines from several
 * players can be told apart.
 */
class PlayerEventLogger(val playerId: Int) : AnalyticsListener {

    /**
     * Incremented once per onMediaItemTransition and stamped into every line as t=, so lines group
     * by tune.
     */
    var tunes = 0
    /**
     * Set only by onIsPlayingChanged(true) and cleared only by the next transition, so a pause
     * does not clear it; it keeps a tune's initial buffering from counting as a rebuffer.
     */
    var playing = false
    /**
     * Set by onPlayerError and cleared by the next IDLE to BUFFERING change, so each error yields
     * at most one recovery count.
     */
    var recovering = false
    var errors = 0
    var recoveries = 0
    var watchdogs = 0
    var rebuffers = 0
    var rebufferMs = 0L
    var droppedTotal = 0L
    var lastDropLogMs = 0L
    var droppedBurst = 0
    var loadErrors = 0
    var loadErrorBurst = 0
    /**
     * Starts at 0, so the first load error is logged at once unless fewer than 30 s have passed
     * since boot.
     */
    var lastLoadErrorMs = 0L
    var lastLoadError = ""
    /**
     * -1 means no tune has started yet; first-frame and error timings then report -1.
     */
    var tuneStartMs = -1L
    /**
     * Starts true so frames rendered before any tune are not logged; each transition arms it
     * again.
     */
    var firstFrameShown = true
    /**
     * -1 means no rebuffer window is open.
     */
    var rebufferStartMs = -1L
    /**
     * Holds the previous state so onPlaybackStateChanged can see which state it came from.
     */
    var playbackState = Player.STATE_IDLE
    var lastVideoFormat = ""
    var lastVideoSize = ""

    /**
     * Does nothing when no window is open, so callers may call it freely. Example: a start at
     * 10000 ms and an end at 12500 ms gives d=2500, which is added to rebufferMs; reason names the
     * calling event.
     */
    fun endRebuffer(reason: String) {
        val start = rebufferStartMs
        if (start < 0) return
        val d = SystemClock.elapsedRealtime() - start
        rebufferStartMs = -1
        rebufferMs += d
        log("rebuffer end ms=$d via=$reason", "rebuffer:$playerId")
    }

    companion object {
        @JvmField
        val instances = ConcurrentHashMap<Int, PlayerEventLogger>()

        /**
         * incrementAndGet means ids start at 1.
         */
        private val nextPlayerId = java.util.concurrent.atomic.AtomicInteger()

        /** Logs [player]'s events through a new logger, kept in [instances] until the player is released. */
        @JvmStatic
        fun attach(player: androidx.media3.exoplayer.ExoPlayer): PlayerEventLogger {
            val logger = PlayerEventLogger(nextPlayerId.incrementAndGet())
            instances[logger.playerId] = logger
            player.addAnalyticsListener(logger)
            return logger
        }
    }

    /**
     * Prefixes the player id and current tune count; channel is passed through unchanged.
     */
    fun log(message: String, channel: String) {
        DiagnosticLog.log("player", 40, "p=$playerId t=$tunes $message", channel)
    }

    override fun onPlaybackStateChanged(
        eventTime: AnalyticsListener.EventTime,
        state: Int,
    ) {
        // Read before the overwrite because the recovery check needs the previous state.
        val from = playbackState
        playbackState = state
        when (state) {
            Player.STATE_IDLE -> endRebuffer("idle")
            Player.STATE_READY -> endRebuffer("ready")
            Player.STATE_ENDED -> {
                endRebuffer("ended")
                log("ended", "player")
            }
            Player.STATE_BUFFERING -> {
                // Only BUFFERING entered straight from IDLE while recovering counts as a
                // re-prepare.
                if (from == Player.STATE_IDLE && recovering) {
                    recoveries++
                    recovering = false
                    log("recovery re-prepare attempt=$recoveries", "player")
                }
                // rebufferStartMs < 0 keeps repeated BUFFERING reports from opening a second
                // window or counting twice.
                if (playing && rebufferStartMs < 0) {
                    rebufferStartMs = SystemClock.elapsedRealtime()
                    rebuffers++
                    log("rebuffer start n=$rebuffers", "rebuffer:$playerId")
                }
            }
        }
    }

    override fun onMediaItemTransition(
        eventTime: AnalyticsListener.EventTime,
        mediaItem: androidx.media3.common.MediaItem?,
        reason: Int,
    ) {
        // Runs before tunes++, so the closing rebuffer line carries the old tune's number.
        endRebuffer("transition")
        tunes++
        tuneStartMs = SystemClock.elapsedRealtime()
        firstFrameShown = false
        playing = false
        val config = mediaItem?.localConfiguration
        val uri = config?.uri
        // Example: a last segment "ch1.M3U8" gives "m3u8"; a segment with no dot gives "" and so
        // "none"; take(6) caps the length; with no item, uri or segment the value is "null".
        val ext = if (mediaItem != null && uri != null) {
            uri.lastPathSegment?.let { last ->
                last.substringAfterLast('.', "").lowercase().take(6).ifBlank { "none" }
            } ?: "null"
        } else "null"
        log(
            "tune start reason=$reason ext=$ext mime=" + (config?.mimeType ?: "-"),
            "player",
        )
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        // Canceled loads are not counted at all.
        if (wasCanceled) return
        loadErrorBurst++
        loadErrors++
        val http = (error as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        // Example text: "InvalidResponseCodeException/404 dataType=1"; the suffix appears only for
        // that exception type.
        lastLoadError = "${error::class.java.simpleName}${http?.let { "/$it" } ?: ""} " +
            "dataType=${mediaLoadData.dataType}"
        val now = SystemClock.elapsedRealtime()
        // Every error is counted, but at most one line is written per 30 s. The burst includes the
        // current error, and errors between lines update only the counters and lastLoadError, so
        // they appear in the next line or the release summary.
        if (now - lastLoadErrorMs >= 30_000) {
            lastLoadErrorMs = now
            log("load errors n=$loadErrorBurst total=$loadErrors last=$lastLoadError", "load-error:$playerId")
            loadErrorBurst = 0
        }
    }

    override fun onIsPlayingChanged(
        eventTime: AnalyticsListener.EventTime,
        isPlaying: Boolean,
    ) {
        if (isPlaying) playing = true
    }

    override fun onRenderedFirstFrame(
        eventTime: AnalyticsListener.EventTime,
        output: Any,
        renderTimeMs: Long,
    ) {
        // Only the first frame after each tune is logged.
        if (firstFrameShown) return
        firstFrameShown = true
        val ms = if (tuneStartMs >= 0) {
            SystemClock.elapsedRealtime() - tuneStartMs
        } else {
            -1L
        }
        log("first frame ms=$ms", "player")
    }

    override fun onPlayerError(
        eventTime: AnalyticsListener.EventTime,
        error: PlaybackException,
    ) {
        errors++
        recovering = true
        endRebuffer("error")
        // Only the immediate cause is checked for an HTTP code. The root below is the error itself
        // when it has no cause, and take bounds the walk even if a cause chain loops.
        val cause = error.cause
        val http = (cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        // Walk at most 8 causes down from the error itself
        val root = generateSequence<Throwable>(error) { it.cause }
            .take(9)
            .last()
        // -1 when no tune has started.
        val ms = if (tuneStartMs >= 0) {
            SystemClock.elapsedRealtime() - tuneStartMs
        } else {
            -1L
        }
        log(
            "ERROR code=${error.errorCodeName}(${error.errorCode})" +
                " cause=${cause?.javaClass?.simpleName ?: "-"}" +
                (http?.let { " http=$it" } ?: "") +
                " root=${root.javaClass.simpleName}" +
                " sinceTuneMs=$ms played=$playing",
            "player-error:$playerId",
        )
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long,
    ) {
        // Frames accumulate across reports that are not logged and reset only after a line is
        // written.
        droppedBurst += droppedFrames
        droppedTotal += droppedFrames
        val now = SystemClock.elapsedRealtime()
        // Example: 10 then 8 dropped frames give a burst of 18, which is logged only if 30 s have
        // passed since the last drop line; otherwise it carries forward.
        if (droppedBurst >= 15 && now - lastDropLogMs >= 30_000) {
            lastDropLogMs = now
            log("dropped frames burst=$droppedBurst total=$droppedTotal", "dropped:$playerId")
            droppedBurst = 0
        }
    }

    override fun onPlayWhenReadyChanged(
        eventTime: AnalyticsListener.EventTime,
        playWhenReady: Boolean,
        reason: Int,
    ) {
        // Logs a pause once playback has started, or any pause that was not user-requested; a user
        // pause before playback began is not logged.
        if (!playWhenReady && (playing || reason != Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)) {
            log("playWhenReady=false reason=$reason state=$playbackState", "pwr:$playerId")
        }
    }

    override fun onPlaybackSuppressionReasonChanged(
        eventTime: AnalyticsListener.EventTime,
        playbackSuppressionReason: Int,
    ) {
        // A return to NONE is not logged.
        if (playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
            log("suppression reason=$playbackSuppressionReason state=$playbackState", "suppress:$playerId")
        }
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        log("audio decoder init name=$decoderName ms=$initializationDurationMs", "player")
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        log("video decoder init name=$decoderName ms=$initializationDurationMs", "player")
    }

    override fun onAudioDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        log("audio decoder release name=$decoderName", "player")
    }

    override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        log("video decoder release name=$decoderName", "player")
    }

    /**
     * Unlike video, every audio format change is logged without dedupe.
     */
    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        log(
            "audio format ${format.sampleMimeType}/${format.codecs} ch=${format.channelCount} sr=${format.sampleRate}",
            "format:$playerId",
        )
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // Prefers codecs and falls back to sampleMimeType; unset fields print Format's raw values.
        val summary = "${format.width}x${format.height} " +
            "${format.codecs ?: format.sampleMimeType} fps=${format.frameRate} br=${format.bitrate}"
        // Identical summaries are dropped; reuse prints -1 when no evaluation is passed.
        if (summary == lastVideoFormat) return
        lastVideoFormat = summary
        log(
            "video format $summary reuse=${decoderReuseEvaluation?.result ?: -1}",
            "format:$playerId",
        )
    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        val summary = "${videoSize.width}x${videoSize.height}"
        // Not reset on a tune, so a channel with the same size as the last one logs nothing.
        if (summary == lastVideoSize) return
        lastVideoSize = summary
        log("video size $summary", "format:$playerId")
    }

    /**
     * Codec and sink errors are only logged and do not count toward errors.
     */
    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
        log("audio codec error type=${audioCodecError::class.java.simpleName}", "codec-error:$playerId")
    }

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
        log("video codec error type=${videoCodecError::class.java.simpleName}", "codec-error:$playerId")
    }

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
        log("audio sink error type=${audioSinkError::class.java.simpleName}", "codec-error:$playerId")
    }

    override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {
        // endRebuffer runs before the summary so a still-open rebuffer's duration is in
        // rebufferMs.
        instances.remove(playerId)
        endRebuffer("release")
        log(
            "released tunes=$tunes errors=$errors recoveries=$recoveries watchdog=$watchdogs " +
                "rebuffers=$rebuffers rebufferMs=$rebufferMs dropped=$droppedTotal " +
                "loadErrors=$loadErrors",
            "release",
        )
    }
}
