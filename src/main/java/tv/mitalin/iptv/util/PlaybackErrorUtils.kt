/*
 * Classifies Media3 playback errors and manages a message overlay inside a PlayerView.
 * isRecoverableError decides whether a failed stream may be retried. It counts late-stage
 * renderer, unexpected and parsing failures only when the caller confirms a late failure.
 * describePlaybackError turns the same error into user text, using the HTTP status or the
 * error-code range. createOverlayMessageView adds a hidden spinner and a message label to the
 * player and links them in loadingIndicators. setOverlayMessage and setLoadingVisibility then read
 * that link so the spinner is hidden whenever a message is shown.
 */
package tv.mitalin.iptv.util

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.ui.PlayerView
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.WeakHashMap

object PlaybackErrorUtils {

    // Progress bar created alongside each overlay message view, held weakly: through its parent
    // it holds its key, which would otherwise never drop.
    val loadingIndicators = WeakHashMap<TextView, WeakReference<ProgressBar>>()

    fun isRecoverableError(error: PlaybackException, confirmLateFailure: Boolean): Boolean {
        val playbackError = error as? ExoPlaybackException
        // Renderer errors with no known sample MIME type, or caused by IllegalArgumentException,
        // are retried whatever confirmLateFailure is.
        if (playbackError != null &&
            playbackError.type == ExoPlaybackException.TYPE_RENDERER &&
            (
                playbackError.rendererFormat?.sampleMimeType == null ||
                    error.cause is IllegalArgumentException
                )
        ) {
            return true
        }

        if (playbackError != null && playbackError.type == ExoPlaybackException.TYPE_SOURCE) {
            val responseCode = getHttpResponseCode(error)
            // A missing HTTP status counts as recoverable. Statuses 401, 403, 429, 509 and 511 do
            // not, so access denials and rate limits are never retried.
            val responseCodeRecoverable = responseCode?.let { it !in listOf(
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_FORBIDDEN,
                429,
                509,
                511,
            )} ?: true
            val errorCodeRecoverable = error.errorCode !in listOf(
                PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED,
                PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            )
            // Only I/O codes 2000 to 2999 qualify. For example, a 503 response reported as a bad
            // HTTP status passes all three tests and returns true, while a 403 response fails.
            if (error.errorCode in 2000..2999 && responseCodeRecoverable && errorCodeRecoverable) {
                return true
            }
        }

        // With confirmLateFailure set, these are also retried: renderer errors with a known
        // format, unexpected errors, and source errors with parsing codes 3001 to 3004 or
        // behind-live-window.
        if (
            confirmLateFailure &&
            playbackError != null &&
            (
                (
                    playbackError.type == ExoPlaybackException.TYPE_RENDERER &&
                        playbackError.rendererFormat?.sampleMimeType != null &&
                        error.cause !is IllegalArgumentException
                    ) ||
                    playbackError.type == ExoPlaybackException.TYPE_UNEXPECTED ||
                    (
                        playbackError.type == ExoPlaybackException.TYPE_SOURCE &&
                            (error.errorCode in 3001..3004 || error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
                        )
                )
        ) {
            return true
        }
        return false
    }

    /** True when the stream could not be read as the format it was taken for (parsing errors). */
    fun isFormatError(error: PlaybackException): Boolean =
        error.errorCode in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ||
            generateSequence<Throwable>(error) { it.cause }.any {
                it is androidx.media3.common.ParserException || it is androidx.media3.exoplayer.source.UnrecognizedInputFormatException
            }

    fun isDecoderError(error: PlaybackException): Boolean {
        val playbackError = error as? ExoPlaybackException
        // Unlike isFormatError, this requires a source-type ExoPlaybackException and checks only
        // the error code, not the cause chain.
        return playbackError != null &&
            playbackError.type == ExoPlaybackException.TYPE_SOURCE &&
            error.errorCode in listOf(
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            )
    }

    fun createOverlayMessageView(view: PlayerView): TextView {
        val density = view.resources.displayMetrics.density
        // Turns off the player's own buffering spinner so that only the overlay spinner appears.
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        // Converts 36 dp to pixels; at density 2.0 the spinner is 72 by 72 px.
        val loadingSize = (36 * density).toInt()
        val loading = ProgressBar(view.context).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xFF00E5FF.toInt())
            background = null
            setPadding(0, 0, 0, 0)
            isFocusable = false
            isFocusableInTouchMode = false
            isClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // Stays hidden until setLoadingVisibility shows it.
            visibility = View.GONE
        }
        // The spinner is added before the label, so in the FrameLayout the label draws above the
        // spinner.
        view.addView(loading, FrameLayout.LayoutParams(loadingSize, loadingSize, Gravity.CENTER))

        return TextView(view.context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(
                (20 * density).toInt(),
                (12 * density).toInt(),
                (20 * density).toInt(),
                (12 * density).toInt(),
            )
            // Dark ARGB backdrop; alpha 0xDC is 220 of 255, about 86% opacity.
            setBackgroundColor(0xDC151922.toInt())
            isFocusable = false
            isFocusableInTouchMode = false
            isClickable = false
            visibility = View.GONE
            view.addView(
                this,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ).apply {
                    marginStart = (12 * density).toInt()
                    // Equal start and end margins keep the full-width label inset by 12 dp on each
                    // side.
                    marginEnd = marginStart
                },
            )
            // The map is shared by every overlay, so reads and writes lock on it.
            synchronized(loadingIndicators) {
                loadingIndicators[this] = WeakReference(loading)
            }
        }
    }

    fun describePlaybackError(error: PlaybackException): String {
        val responseCode = getHttpResponseCode(error)
        // HTTP statuses are checked before the error-code ranges. So a 404 reported with an I/O
        // code gets the not-found text, not the connection text.
        val summary = when {
            responseCode in listOf(HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN, 511) ->
                "The provider denied access or network authentication is required."
            responseCode == 509 || responseCode == 429 ->
                "The provider's connection or request limit was reached."
            responseCode == HttpURLConnection.HTTP_NOT_FOUND ->
                "The stream was not found on the provider."
            error.errorCode in 2000..2999 ->
                "Unable to connect to the stream. Check your connection or try another channel."
            error.errorCode in 3000..3999 ->
                "The stream format could not be read."
            error.errorCode in 4000..4999 ->
                "This device could not decode the stream. Try another format or an external player."
            error.errorCode in 6000..6999 ->
                "The stream requires a valid DRM licence or a supported DRM device."
            else -> "Playback could not continue. Try another stream."
        }
        // The second line shows "HTTP 403" when a status is known and otherwise the Media3 error
        // code name.
        val details = responseCode?.let { "HTTP $it" } ?: error.errorCodeName
        return "$summary\n$details"
    }

    fun setOverlayMessage(view: TextView, message: String?) {
        view.text = message.orEmpty()
        // Null hides the label. Any non-null text, even an empty string, shows the label and hides
        // the spinner.
        view.visibility = if (message == null) View.GONE else View.VISIBLE
        if (message != null) setLoadingVisibility(view, false)
    }

    // The spinner is only shown while no message is displayed.
    fun setLoadingVisibility(view: TextView, visible: Boolean) {
        // Does nothing when the view was not created by createOverlayMessageView or its spinner
        // has been garbage-collected.
        val loading = synchronized(loadingIndicators) { loadingIndicators[view]?.get() } ?: return
        loading.visibility = if (visible && view.visibility != View.VISIBLE) View.VISIBLE else View.GONE
    }

    /**
     * Returns the status of the first InvalidResponseCodeException in the cause chain, or null if
     * there is none.
     */
    fun getHttpResponseCode(error: Throwable): Int? =
        generateSequence(error) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
            ?.responseCode
}
