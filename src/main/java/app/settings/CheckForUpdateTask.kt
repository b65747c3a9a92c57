/*
 * Checks for an app update on the IO dispatcher, then shows the outcome on the settings screen
 * back on the caller's context. A successful result is shown as is. A failed check is replaced by
 * a fallback built from the constructor values, so a forced download is still offered.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.util.AppUpdateChecker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.AppUpdateManager
import tv.mitalin.iptv.util.UpdateCheckResult

class CheckForUpdateTask(
    private val activity: SettingsHubActivity,
    private val sourceName: String,
    private val versionCode: Long,
    private val downloadUrl: String
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
                val updateCheckResult = withContext(Dispatchers.IO) { AppUpdateChecker(activity, "https://updates.example".trimEnd('/')).check() }
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (activity.currentPage != SettingsTab.MESSAGE || activity.isVisible) return;
                if (updateCheckResult.exceptionOrNull() == null) {
                    val result = updateCheckResult.getOrThrow()
                    activity.showAppUpdate(result, null, if (result.isUpdateAvailable) "upd:install" else "upd:force")
                    return
                }
                // On failure the notice carries the exception message, or "offline" when it has
                // none, and the fallback always uses the force action.
                val fallback = UpdateCheckResult(sourceName, versionCode, versionCode, sourceName, downloadUrl)
                activity.showAppUpdate(fallback, "Could not reach update manifest (${updateCheckResult.exceptionOrNull()?.message ?: "offline"}). You can still try Force Download below.", "upd:force")
            }
}
