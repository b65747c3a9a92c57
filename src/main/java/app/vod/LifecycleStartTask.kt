/*
 * Collects the recording service's session flow into a new DownloadProgressCollector that updates
 * the given views, restarting collection each time the activity reaches STARTED.
 */
package app.vod

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.ui.vod.VodDetailActivity

class LifecycleStartTask(
    private val activity: VodDetailActivity,
    private val container: LinearLayout,
    private val titleView: TextView,
    private val progressBar: ProgressBar,
    private val contentId: Long,
    private val streamType: Int
) {
    suspend fun run() {
        // Cancels collection when the activity drops below STARTED and suspends until the activity
        // is destroyed, so run does not return before then.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            val session = RecordingService.recordingSession
            val collector = DownloadProgressCollector(
                container, titleView, activity, progressBar, contentId, streamType
            )
            session.collect(collector)
        }
    }
}
