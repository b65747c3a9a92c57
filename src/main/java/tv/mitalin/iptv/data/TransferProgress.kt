/*
 * Describes one upload or download in progress, and turns byte counts into a percentage and a
 * short display text.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.text.format.Formatter

data class TransferProgress(val title: String, val contentId: String?, val playlistId: Long, val isDownload: Boolean, val bytesWritten: Long, val totalBytes: Long?) {
    fun getProgressPercent(): Int? {
        return totalBytes?.let { total ->
            ((bytesWritten.toDouble() * 100) / total).toInt().coerceIn(0, 100)
        }
    }

    fun formatProgressText(context: Context): String {
        val downloaded = Formatter.formatShortFileSize(context, bytesWritten)
        val totalLabel = totalBytes?.let { total ->
            Formatter.formatShortFileSize(context, total)
        }
        return if (totalLabel != null) {
            "${getProgressPercent()}% · $downloaded / $totalLabel"
        } else downloaded
    }
}
