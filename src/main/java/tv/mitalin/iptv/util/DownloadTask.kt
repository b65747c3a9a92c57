package tv.mitalin.iptv.util

import android.content.Context
import kotlinx.coroutines.flow.update

internal class DownloadTask(
    private val appContext: Context,
    private val result: UpdateCheckResult,
) {

    // Downloads the update APK, records it in the banner state and hands it to the installer.
    suspend operator fun invoke(activity: Context, onComplete: () -> Unit) {
        // Progress and any old error are cleared before the download starts.
        AppUpdater._state.update { it.copy(isDownloading = true, downloadProgress = 0f, error = null) }

        val result = this.result

        // The hash check and the signature-match requirement both apply only when the result
        // carries a non-blank sha256.
        val download = AppUpdateManager.downloadUpdate(
            context = appContext,
            url = result.apkUrl,
            expectedSha256 = result.sha256.takeIf { it.isNotBlank() },
            requireSignatureMatch = result.sha256.isNotBlank(),
        ) { progress ->
            AppUpdater._state.update { it.copy(downloadProgress = progress) }
        }

        download.onSuccess { downloadedFile ->
            AppUpdater._state.update {
                it.copy(
                    isDownloading = false,
                    downloadProgress = 1f,
                    downloadedApkFile = downloadedFile,
                    error = null,
                )
            }
            // Installation starts only after the state records the downloaded file.
            AppUpdater.installApk(activity, downloadedFile, onComplete)
        }
        // On failure, progress becomes null rather than 0. A fallback message is used when the
        // exception has none.
        download.onFailure { e ->
            AppUpdater._state.update {
                it.copy(
                    isDownloading = false,
                    downloadProgress = null,
                    error = e.message ?: "Download failed",
                )
            }
        }
    }
}
