/*
 * Collects transfer progress updates and mirrors them in a download row on the VOD detail screen.
 * Each emitted value is matched against this collector's playlist and content; on a match the row
 * shows size text and a bar, otherwise the row is hidden, including when null is emitted.
 */
package app.vod

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.flow.FlowCollector
import tv.mitalin.iptv.data.TransferProgress
import tv.mitalin.iptv.ui.vod.VodDetailActivity

internal class DownloadProgressCollector(
    private val container: LinearLayout,
    private val sizeText: TextView,
    private val activity: VodDetailActivity,
    private val progressBar: ProgressBar,
    private val downloadId: Long,
    private val streamId: Int
) :
    FlowCollector<TransferProgress?> {
    override suspend fun emit(transfer: TransferProgress?) {
        // Only track download progress for our specific playlist and content
        val downloadTransfer = transfer?.takeIf {
            // The content id is "vod_" plus the current stream's vodId, falling back to the
            // constructor's streamId, e.g. vodId 42 gives "vod_42".
            it.isDownload && it.playlistId == downloadId &&
                it.contentId == "vod_" + (activity.currentStream?.vodId ?: streamId)
        }
        container.visibility = if (downloadTransfer != null) View.VISIBLE else View.GONE
        downloadTransfer?.let { dlTransfer ->
            sizeText.text = "Downloading \u00b7 ${dlTransfer.formatProgressText(activity)}"
            // A null percent makes the bar indeterminate and sets its progress to 0.
            progressBar.isIndeterminate = dlTransfer.getProgressPercent() == null
            progressBar.progress = dlTransfer.getProgressPercent() ?: 0
        }
    }
}
