/*
 * Runs as the body of a coroutine that downloads an update APK. It reports whole-number progress
 * on a status TextView and, on success, hands the file to the package installer. A checksum is
 * required only when the update result carries a non-blank sha256. The activity's
 * downloadInProgress flag is cleared when the download returns, before any lifecycle check.
 */
package app.settings

import android.widget.TextView
import android.widget.Toast
import app.home.channels.ActionLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.AppUpdateManager
import tv.mitalin.iptv.util.UpdateCheckResult

class DownloadApkCoroutine(
    private val activity: SettingsHubActivity,
    private val url: String,
    private val source: UpdateCheckResult?,
    private val statusView: TextView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Starting at -1 lets the first report, even 0%, update the text.
        val lastReportedProgress = Ref.IntRef()
        lastReportedProgress.element = -1
        // With a null source or a blank hash, the expected hash is empty and requireChecksum is
        // false.
        val result = AppUpdateManager.downloadUpdate(
            context = activity,
            downloadUrl = url,
            expectedSha256 = source?.sha256.orEmpty(),
            requireChecksum = !source?.sha256.isNullOrBlank(),
            onProgress = { done, total ->
                // The status line changes only when the whole percentage changes.
                if (total > 0) {
                    // The division discards the remainder; for example, 1,500 of 2,048 bytes gives
                    // 150,000 / 2,048 = 73%.
                    val percent = (done * 100 / total).toInt()
                    if (percent != lastReportedProgress.element) {
                        lastReportedProgress.element = percent
                        // The text change is posted to the UI thread, so the view is updated on
                        // the main thread whichever thread reports progress.
                        activity.runOnUiThread { statusView.text = "Downloading APK... $percent%" }
                    }
                }
            },
        )
        // The flag is cleared even if the activity is finishing, so a later download is not
        // blocked.
        activity.downloadInProgress = false
        // Past this point only the views of a live activity are touched.
        if (activity.isFinishing || activity.isDestroyed) return
        // The size is the byte count divided by 1,048,576; for example, 15,728,640 bytes shows
        // 15.0 MB.
        result.fold(
            onSuccess = { apkFile ->
                val sizeMb = apkFile.length() / 1048576.0
                statusView.text = "Download complete (${String.format("%.1f", sizeMb)} MB). " +
                    "Launching Android package installer..."
                AppUpdateManager.installApk(activity, apkFile).onFailure { throwable ->
                    statusView.text = "Could not launch installer: ${throwable.message}"
                    // An installer failure is shown both in the status line and in a long toast.
                    Toast.makeText(activity, "Installer error: ${throwable.message}", Toast.LENGTH_LONG).show()
                }
            },
            onFailure = { throwable ->
                val message = throwable.message ?: "Could not download APK."
                statusView.text = message
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            },
        )
    }
}
