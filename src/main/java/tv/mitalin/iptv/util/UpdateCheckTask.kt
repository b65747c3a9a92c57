/*
 * Runs one update check and folds the outcome into AppUpdater's shared state. It decides banner
 * visibility from the banner setting and a stored ignored version key, and keeps a downloaded APK
 * only when it still matches. A failed check clears the checking flag and hides the banner without
 * recording an error.
 */
package tv.mitalin.iptv.util

import android.content.Context
import kotlinx.coroutines.flow.update

internal class UpdateCheckTask(
    private val context: Context,
) {

    suspend operator fun invoke() {
        AppUpdater._state.update { it.copy(isChecking = true, errorMessage = null) }

        val ignoredVersionKey = context.applicationContext
            .getSharedPreferences("app_update_banner_prefs", Context.MODE_PRIVATE)
            .getString("ignored_version_key", null)

        // The trailing slash is removed from the host before the checker is built.
        val check = AppUpdateChecker(context, AppUpdater.UPDATE_HOST.trimEnd('/')).check()

        check.onSuccess { result ->
            val available = result.isUpdateAvailable
            // For example, name 2.1 and code 21 give 2.1-21. The banner is suppressed only when
            // this key equals the stored ignored key.
            val thisKey = "${result.serverVersionName}-${result.serverVersionCode}"
            val showBanner = available && AppUpdater.isBannerEnabled(context) && ignoredVersionKey != thisKey
            AppUpdater._state.update {
                it.copy(
                    isChecking = false,
                    update = if (available) result else null,
                    showBanner = showBanner,
                    // Keep a previously-downloaded APK only while it exists and matches the
                    // available update.
                    downloadedApkFile = it.downloadedApkFile?.takeIf { file ->
                        file.exists() && available && it.updateKey == thisKey
                    },
                    errorMessage = null,
                )
            }
        }
        check.onFailure {
            AppUpdater._state.update {
                it.copy(
                    isChecking = false,
                    showBanner = false,
                    errorMessage = null,
                )
            }
        }
    }
}
