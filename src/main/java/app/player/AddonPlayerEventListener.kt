/*
 * Handles playback events from one ExoPlayer instance on behalf of the add-on player activity.
 * Four of the six handlers first check that the activity still holds this same player, so events
 * from an instance that has been replaced are ignored. Errors pass through an ordered recovery
 * ladder that stops at the first step that applies: refresh the stream, retry with a software
 * decoder, drop an expired link and load another stream, reload the player, and finally show a
 * message. Play and pause changes update the UI and report progress to ScrobbleSync. Ready and
 * ended states handle resume-by-percent, audio-only pinning and end-of-stream checks, and the
 * activity's flags are the shared state that stop some recoveries from repeating.
 */
package app.player

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.tracking.ScrobbleSync
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.SdhSubtitleFilter
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.util.StreamResolver
import app.compat.StreamHelper
import tv.mitalin.iptv.util.PlaybackErrorUtils

/**
 * Keeps the activity, the player it listens to, and the original start arguments. The error
 * handlers need those arguments to rebuild playback through startPlayback with the same extras and
 * stream key.
 */
class AddonPlayerEventListener(
    val activity: AddonPlayerActivity,
    val player: ExoPlayer,
    val extras: Map<String, String>,
    val resumePlayback: Boolean,
    val streamKey: String?
) : Player.Listener {
    /**
     * Runs only when this is the activity's current player and the afr_enabled preference is true;
     * the preference defaults to false when unset.
     */
    override fun onTracksChanged(tracks: androidx.media3.common.Tracks) {
        // Auto frame rate for VOD: the display follows the frame rate of the video playing.
        if (activity.player === player && activity.settings.prefs.getBoolean("afr_enabled", false)) {
            tv.mitalin.iptv.util.DisplayHelper.switchToFrameRate(activity, tv.mitalin.iptv.util.DisplayHelper.selectedFrameRate(tracks))
        }
    }

    override fun onRenderedFirstFrame() {
        if (activity.player === player) {
            // Reads the pinned flag before forcing it to true. If it was already pinned, the UI
            // sync and position updates below are skipped and only the hide callback, volume and
            // loading state are handled.
            val restoreAfterPictureInPicture = activity.controlsPinned
            activity.controlsPinned = true
            // Cancels any pending auto-hide so that the now-pinned controls stay visible.
            activity.handler.removeCallbacks(activity.autoHideRunnable)
            player.volume = 1f
            activity.hideLoadingWhenReady()
            if (!restoreAfterPictureInPicture) {
                activity.syncPlayerUi(player)
                activity.schedulePositionUpdate()
            }
        }
    }

    /**
     * Each recovery step ends with a return. Only when every step declines does the code reach
     * handlePlaybackFailure and the error message.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (activity.player !== player) {
            return
        }
        // Falls back to the activity's contentId when the media item has no URI. A blank contentId
        // leaves currentUri null.
        val currentUri = player.currentMediaItem?.localConfiguration?.uri
            ?: activity.contentId.takeUnless { it.isBlank() }?.let { Uri.parse(it) }
        val failingMimeType = player.currentMediaItem?.localConfiguration?.mimeType
            ?: activity.pendingStream?.mimeType
        // A refresh is attempted on decoder errors, or when StreamHelper reports a recent
        // timestamp for the URI. If the fallback resolves no stream, the handler falls through to
        // the decoder checks.
        if (PlaybackErrorUtils.isDecoderError(error) || StreamHelper.hasRecentTimestamp(currentUri)) {
            val refreshedStream = activity.streamFallback.resolve(currentUri, failingMimeType, error)
            if (refreshedStream != null) {
                activity.pendingStream = refreshedStream
                activity.contentId = refreshedStream.uri.toString()
                // Position and playWhenReady are read before release so that the rebuilt player
                // starts at the same point with the same play intent. The view and the activity
                // field are cleared first, so other handlers stop matching this instance.
                val position = player.currentPosition.coerceAtLeast(0L)
                val shouldPresent = player.playWhenReady
                activity.playerView.player = null
                activity.player = null
                player.release()
                activity.startPlayback(extras, resumePlayback, position, shouldPresent, streamKey)
                return
            }
        }
        // decoderError is null for errors that are not ExoPlaybackException. In that case the
        // format comes from the player's current video format.
        val decoderError = error as? ExoPlaybackException
        val failedFormat = decoderError?.rendererFormat ?: player.videoFormat
        // Name of the decoder that failed, taken from the first codec exception in the cause chain
        val failedDecoderName = generateSequence<Throwable>(error) { it.cause }
            .mapNotNull { cause ->
                when (cause) {
                    is MediaCodecRenderer.DecoderInitializationException -> cause.codecInfo?.name
                    is MediaCodecDecoderException -> cause.codecInfo?.name
                    else -> null
                }
            }
            .firstOrNull()
        // Searches only for a non-DRM format with a known sample MIME type. It takes the first
        // software-only decoder that is not the one that failed and supports the format; any
        // exception from the codec query yields null.
        val alternativeDecoder = failedFormat.takeIf { it?.drmInitData == null && it?.sampleMimeType != null }?.let { format ->
            runCatching {
                MediaCodecUtil.getDecoderInfos(checkNotNull(format.sampleMimeType), false, false)
                    .firstOrNull { candidate ->
                        candidate.softwareOnly && candidate.name != failedDecoderName && candidate.isFormatSupported(activity, format)
                    }
            }.getOrNull()
        }
        val decoderFailed =
            error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
        // The software-decoder retry needs every condition here: the setting is on, no earlier
        // switch has happened, the failure is a renderer failure on a handled non-DRM format, and
        // the code is a decoder init or decoding failure.
        if (alternativeDecoder != null &&
            activity.playback.autoSwitchInternalPlayerOnError &&
            !activity.autoPlayEnabled &&
            decoderError?.type == ExoPlaybackException.TYPE_RENDERER &&
            decoderError.rendererFormatSupport == C.FORMAT_HANDLED &&
            decoderError.rendererFormat?.drmInitData == null &&
            error.errorCode in intArrayOf(
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FAILED
            )
        ) {
            // Setting autoPlayEnabled makes this branch one-shot, because the condition above
            // requires it to be false. A second decoder failure falls through to the later steps.
            activity.autoPlayEnabled = true
            val position = player.currentPosition.coerceAtLeast(0L)
            val shouldPresent = player.playWhenReady
            activity.playerView.player = null
            activity.player = null
            player.release()
            activity.showLoadingState()
            activity.loadingStep.setText("Trying a compatible software decoder")
            // resumePlayback is forced to true. The decoder's name is passed in the slot that the
            // refresh path above fills with streamKey.
            activity.startPlayback(extras, true, position, shouldPresent, alternativeDecoder.name)
            return
        }
        // For 403, 404 and 410, the last saved link and the prefetched streams for this type and
        // add-on are removed. This happens whether or not a fallback load follows.
        val httpStatus = PlaybackErrorUtils.getHttpResponseCode(error)
        if (httpStatus in listOf(
                HttpURLConnection.HTTP_FORBIDDEN,
                HttpURLConnection.HTTP_NOT_FOUND,
                HttpURLConnection.HTTP_GONE
            )
        ) {
            activity.contentId2?.let(activity.playback::removeLastLink)
            val type = activity.mediaType
            val addonBaseUrl = activity.addonId2
            if (type != null && addonBaseUrl != null) {
                StreamPrefetchCache.remove(type, addonBaseUrl)
            }
        }
        // Loads another stream at most once, guarded by fallbackAttempted, and only when the
        // add-on and media type are known. Without them the error continues down the ladder.
        if (httpStatus in listOf(
                HttpURLConnection.HTTP_FORBIDDEN,
                HttpURLConnection.HTTP_NOT_FOUND,
                HttpURLConnection.HTTP_GONE
            ) &&
            !activity.fallbackAttempted &&
            activity.addonId2 != null &&
            activity.mediaType != null
        ) {
            activity.fallbackAttempted = true
            activity.loadStream(
                "The stream link expired on the provider. Try another stream.",
                player.currentPosition.coerceAtLeast(0L)
            )
            return
        }
        // Reloads only while loadGeneration is below 2, and only for I/O, parsing,
        // unexpected-state errors and bad HTTP statuses other than 400, 401, 403, 404, 410 and
        // 511. Those statuses are left to the message below.
        if (activity.loadGeneration < 2 && (
                error.errorCode == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ||
                    (
                        error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS &&
                            PlaybackErrorUtils.getHttpResponseCode(error) !in listOf(
                                HttpURLConnection.HTTP_BAD_REQUEST,
                                HttpURLConnection.HTTP_UNAUTHORIZED,
                                HttpURLConnection.HTTP_FORBIDDEN,
                                HttpURLConnection.HTTP_NOT_FOUND,
                                HttpURLConnection.HTTP_GONE,
                                511
                            )
                    ) ||
                    (
                        error.errorCode == PlaybackException.ERROR_CODE_UNSPECIFIED &&
                            (error.cause is IllegalStateException || error.cause is NullPointerException)
                        )
                )
        ) {
            // The decoder reset is requested only from the second load onward. For example,
            // loadGeneration 0 reloads plainly, and 1 reloads with a reset.
            activity.reloadPlayer(resetDecoderIfNeeded = activity.loadGeneration >= 1)
            return
        }
        error.errorCodeName
        // A false result means the activity did not recover. Only then is the issue optionally
        // reported and the message shown.
        if (!activity.handlePlaybackFailure()) {
            if (AddonLayoutStore(activity).playbackIssueReportsEnabled) {
                val format = activity.player?.videoFormat
                // The report runs on the IO dispatcher in the activity's lifecycle scope, so it
                // does not block the main thread that delivers player events.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    activity.reportPlaybackIssue(error, format)
                }
            }
            // Example: for a video/hevc format of 3840x2160 with no codecs string, the codec name
            // is "hevc 3840x2160" and the hint suggests a lower-resolution or H.264 stream. Audio
            // MIME types get the AAC hint instead.
            val message = when {
                decoderError?.rendererFormatSupport == C.FORMAT_EXCEEDS_CAPABILITIES ||
                    error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> {
                    val formatName = failedFormat?.sampleMimeType
                        ?.let { mimeType -> mimeType.substringAfter('/') }
                    val resolutionName = failedFormat?.takeIf { it.width > 0 }?.let { "${it.width}x${it.height}" }
                    val codecName = listOfNotNull(formatName, resolutionName, failedFormat?.codecs)
                        .joinToString(" ")
                    val recovery = if (failedFormat?.sampleMimeType?.startsWith("audio/") == true) {
                        "Choose a stream with AAC audio."
                    } else {
                        "Choose a lower-resolution or H.264/AVC stream."
                    }
                    "This device cannot decode $codecName. $recovery"
                }

                decoderFailed -> "The device decoder failed. Try another stream or an external player."
                else -> PlaybackErrorUtils.describePlaybackError(error)
            }
            // A non-null currentTitle acts as the error flag. The buffering and ended handlers
            // check it to suppress the indicator or end-of-stream handling.
            activity.currentTitle = message
            activity.isLoading = false
            activity.controlsVisible = false
            activity.loadingOverlay.visibility = View.GONE
            // The overlay shows the readable message, with the error code name on a second line.
            PlaybackErrorUtils.setOverlayMessage(activity.playbackStatus, message + "\n" + error.errorCodeName)
        }
    }

    /**
     * Unlike the other handlers, this one has no check against the activity's current player, so
     * it runs for any instance it is attached to.
     */
    override fun onIsPlayingChanged(playing: Boolean) {
        activity.updatePlayingState()
        if (playing) {
            // Records the pending stream once it is actually playing, so the stream fallback has a
            // known-working candidate.
            activity.streamFallback.rememberCandidate(activity.pendingStream)
            activity.pauseStartTime = 0L
            activity.overlayVisible = false
            PlaybackErrorUtils.setOverlayMessage(activity.playbackStatus, null)
            activity.dismissLoadingOverlay()
            activity.onPlaybackResumed()
            activity.hideLoadingWhenReady()
            // The UI is synced only when controls are pinned and the player is ready. This avoids
            // updating positions while the player is still buffering.
            if (activity.controlsPinned && player.playbackState == Player.STATE_READY) {
                activity.syncPlayerUi(player)
                activity.schedulePositionUpdate()
            }
            val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // A device counts as television if the UI mode says so or it has the leanback or
            // television feature. The episode countdown restarts with a one-second delay only on
            // other devices.
            val isTelevision = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            if (!isTelevision && activity.episodesVisible) {
                activity.countdownHandler.removeCallbacks(activity.countdownRunnable)
                activity.countdownHandler.postDelayed(activity.countdownRunnable, 1000L)
            }
            val metadata = activity.buildPlaybackMetadata()
            val progressPercent = activity.getProgressPercent()
            val profileId = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            // Scrobbling runs only when metadata can be built. It uses the application context in
            // ScrobbleSync's own scope rather than the activity's.
            if (metadata != null) {
                val context = activity.applicationContext
                ScrobbleSync.scope.launch {
                    ScrobbleSync.startPlayback(
                        context = context,
                        item = metadata,
                        progress = progressPercent
                    )
                }
            }
        } else {
            activity.handler.removeCallbacks(activity.hideControlsTask)
            // Pausing resets loadAttempts. A pause scrobble is sent only when controls are pinned
            // and the activity is not finishing.
            activity.loadAttempts = 0
            if (activity.controlsPinned && !activity.isFinishing) {
                val metadata = activity.buildPlaybackMetadata()
                val progressPercent = activity.getProgressPercent()
                val profileId = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                    .getString("active_profile", "Default") ?: "Default"
                if (metadata != null) {
                    val context = activity.applicationContext
                    ScrobbleSync.scope.launch {
                        ScrobbleSync.pausePlayback(
                            context = context,
                            item = metadata,
                            progress = progressPercent
                        )
                    }
                }
            }
        }
    }

    override fun onCues(cues: List<Cue>) {
        activity.apply {
            // With the filter off, this handler does nothing with the cues.
            if (sdhFilterEnabled) {
                val cleaned = cues.mapNotNull { cue ->
                    val original = cue.text?.toString() ?: return@mapNotNull cue
                    // A null result from cleanCue drops the cue. An unchanged text keeps the
                    // original cue object instead of rebuilding it.
                    val sanitized = SdhSubtitleFilter.cleanCue(original) ?: return@mapNotNull null
                    if (sanitized == original) cue else cue.buildUpon().setText(sanitized).build()
                }
                playerView.subtitleView?.setCues(cleaned)
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (activity.player !== player) {
            return
        }
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // The buffering indicator is skipped while an error message is set through
                // currentTitle.
                if (activity.controlsPinned && activity.currentTitle == null) {
                    activity.showBufferingIndicator()
                }
            }

            Player.STATE_READY -> {
                activity.dismissLoadingOverlay()
                if (activity.resumeFromPercent) {
                    val resumePercent = activity.resumePercent
                    // resumePercent is used only for values 1–95
                    // on media longer than 30 s. Example: 40 on 3,600,000 ms gives 1,440,000 ms.
                    if (resumePercent in 1f..95f && player.duration > 30_000L) {
                        // Example: 2 percent of 60,000 ms is 1,200 ms, which is not above 5,000
                        // ms, so no seek happens.
                        var targetSeekPosition = (activity.resumePercent / 100f * player.duration.toFloat()).toLong()
                        if (targetSeekPosition < 0) {
                            targetSeekPosition = 0L
                        }

                        // resumePercent is cleared before the bounds check, so the resume applies
                        // at most once even when the seek is skipped.
                        activity.resumePercent = -1f
                        // Seeks only between 5 s from the start and 10 s before the end. For
                        // example, 1,440,000 ms on a 3,600,000 ms item lies inside 5,000 to
                        // 3,590,000, so it seeks.
                        if (targetSeekPosition > 5_000L && targetSeekPosition < (player.duration - 10_000L)) {
                            player.seekTo(targetSeekPosition)
                            if (activity.controlsPinned) activity.syncPlayerUi(player)
                        }
                    }
                }
                // Without a video track, no first frame is rendered. This branch therefore repeats
                // the pinning, hide cancellation and volume steps from onRenderedFirstFrame.
                val hasVideoTracks = player.currentTracks.groups.any { it.type == C.TRACK_TYPE_VIDEO }
                if (hasVideoTracks) {
                    if (activity.controlsPinned && player.isPlaying) {
                        activity.schedulePositionUpdate()
                    }
                } else {
                    activity.controlsPinned = true
                    activity.handler.removeCallbacks(activity.autoHideRunnable)
                    activity.handler.removeCallbacks(activity.hideControlsTask)
                    player.volume = 1f
                    activity.hideLoadingWhenReady()
                }
            }

            Player.STATE_ENDED -> {
                activity.handler.removeCallbacks(activity.hideControlsTask)
                activity.loadAttempts = 0
                // Once outroHandled is set, later ended events do nothing beyond cancelling the
                // hide task and resetting loadAttempts.
                if (activity.outroHandled) return
                val playerInstance = activity.player ?: return
                val duration = playerInstance.duration
                val currentPosition = playerInstance.currentPosition
                val knownDuration = activity.lastKnownDuration
                val hasError = activity.currentTitle != null
                // Natural completion is considered only for pinned, error-free items longer than
                // two minutes.
                if (activity.controlsPinned && !hasError && duration > 120_000L) {
                    // Takes the larger of the reported and last known duration. A stream that ends
                    // early while reporting a shortened duration is then not treated as finished.
                    val realDuration = maxOf(duration, knownDuration)

                    // The end tolerance is 1 percent capped at 10 s. For example, 600,000 ms gives
                    // 6,000 ms, and 3,600,000 ms gives 10,000 ms.
                    val threshold = minOf(10_000L, realDuration / 100)

                    if (currentPosition >= (realDuration - threshold)) {
                        activity.onPlaybackCompleted()
                        return
                    }
                }
                if (!activity.controlsPinned && activity.currentTitle != null) return
                // isSeeking is set here and not cleared in this handler. A repeated early end
                // therefore skips the recovery and goes straight to the error.
                if (!activity.isSeeking) {
                    activity.isSeeking = true
                    // An early end first tries another stream, once per fallbackAttempted. It then
                    // tries a reload while loadGeneration is below 2.
                    if (activity.addonId2 != null && activity.mediaType != null && !activity.fallbackAttempted) {
                        activity.fallbackAttempted = true
                        activity.loadStream(
                            "The stream ended unexpectedly (the source file is incomplete). Try another stream.",
                            currentPosition.coerceAtLeast(0L)
                        )
                        return
                    }
                    if (activity.loadGeneration < 2) {
                        activity.reloadPlayer(resetDecoderIfNeeded = true)
                        return
                    }
                }
                // Marks the end as handled so that later ended events return early instead of
                // showing the error again.
                activity.outroHandled = true
                activity.showPlaybackError("The stream ended unexpectedly (the source file is incomplete). Try another stream.")
            }
        }
    }
}
