/*
 * Writes a plain-text diagnostic for one playback failure into the app's private
 * "playback_reports" folder. It is built with the player activity, the exception and the current
 * format if known. report() gathers time, title, stream host, error code name, cause class,
 * renderer format support, video size and codecs, and device details into one file.
 */
package app.player

import android.net.Uri
import android.os.Build
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlaybackErrorReporter(
    private val activity: AddonPlayerActivity,
    private val error: PlaybackException,
    private val format: Format?
) {
    fun report() {
        val dir = File(activity.filesDir, "playback_reports")
        dir.mkdirs()
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Parsing failures and strings without a host both end as "unknown".
        val host = runCatching { Uri.parse(activity.contentId).host }.getOrNull() ?: "unknown"
        val report = buildString {
            appendLine("time: $timestamp")
            appendLine("title: ${activity.description}")
            appendLine("stream host: $host")
            appendLine("error: ${error.errorCodeName}")
            appendLine("cause: ${error.cause?.javaClass?.simpleName ?: "unknown"}")
            // Prints null when the error is not an ExoPlaybackException.
            appendLine("format support: ${(error as? ExoPlaybackException)?.rendererFormatSupport}")
            format?.let {
                appendLine("video: ${it.width}x${it.height} ${it.codecs.orEmpty()}")
            }
            appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})")
        }
        // Names use second resolution, so a second report in the same second overwrites the first.
        File(dir, "issue_$timestamp.txt").writeText(report, Charsets.UTF_8)
    }
}
