/*
 * Drives one APK download through AppUpdater's shared state flow: it first marks a download as
 * started, then streams progress into that state, and finally either records the finished file and
 * calls AppUpdater.installApk or stores an error message. The installer runs only after the state
 * already holds the downloaded file.
 */
package tv.mitalin.iptv.util

import android.content.Context
import kotlinx.coroutines.flow.update

internal class DownloadTask(
    private val appContext: Context,
    private val result: UpdateCheckResult,
) {

    // Downloads the update APK, records it in the banner state and hands it to the installer.
    suspend operator fun invoke(activity: Context, onComplete: () -> Unit) {
        AppUpdater._state.update { it.copy(isDownloading = true, downloadProgress = 0f, errorMessage = null) }

        val result = this.result

        // requireChecksum is true only when the check result carries a non-blank SHA-256.
        val download = AppUpdateManager.downloadUpdate(
            context = appContext,
            downloadUrl = result.apkUrl,
            expectedSha256 = result.sha256,
            requireChecksum = result.sha256.isNotBlank(),
        ) { done, total ->
            val progress = if (total > 0L) (done.toFloat() / total).coerceIn(0f, 1f) else null
            // A total of zero or less yields null progress. Otherwise, for example, 30 of 120
            // bytes gives 0.25, clamped to 0..1.
            AppUpdater._state.update { it.copy(downloadProgress = progress) }
        }

        download.onSuccess { downloadedFile ->
            AppUpdater._state.update {
                it.copy(
                    isDownloading = false,
                    downloadProgress = 1f,
                    downloadedApkFile = downloadedFile,
                    errorMessage = null,
                )
            }
            AppUpdater.installApk(activity, downloadedFile, onComplete)
        }
        download.onFailure { e ->
            AppUpdater._state.update {
                it.copy(
                    isDownloading = false,
                    downloadProgress = null,
                    errorMessage = e.message ?: "Download failed",
                )
            }
        }
    }
}
