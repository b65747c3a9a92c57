package tv.mitalin.iptv.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File

object AppUpdater {
    /** Clears the "awaiting unknown-sources permission" marker. */
    fun resetUnknownSourcesPermissionFlag() {
        state.update { it.copy(awaitingUnknownSourcesPermission = false) }
    }

    /**
     * Because of SupervisorJob, a failing check or download does not cancel the scope.
     * Main.immediate keeps all state updates on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val state = MutableStateFlow(BannerState(false, null, false, false, null, null, false, null))

    /** The banner state, for the check and download tasks that update it. */
    internal val _state: MutableStateFlow<BannerState> get() = state
    private var installJob: Job? = null
    val stateReader: StateFlow<BannerState> = state.asStateFlow()
    private var bannerJob: Job? = null

    @Volatile
    private var installing: Boolean = false

    /** Set while a banner check runs, so a second screen does not start another. */
    @Volatile
    var checkInProgress: Boolean = false

    fun isBannerEnabled(context: Context): Boolean {
        val prefs = context.applicationContext
            .getSharedPreferences("app_update_banner_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("banner_enabled", true)
    }

    /** Starts the update check behind the banner, if the banner is enabled. */
    fun startBannerCheck(context: Context) {
        val appContext = context.applicationContext
        if (!isBannerEnabled(appContext)) return
        // Cancels any earlier check so an older result cannot overwrite a newer one.
        bannerJob?.cancel()
        val job = scope.launch {
            try {
                UpdateCheckTask(appContext)()
            } finally {
                checkInProgress = false
            }
        }
        bannerJob = job
    }

    /**
     * Installs the already downloaded APK if it is still present,
     * otherwise starts downloading the pending update.
     */
    fun startDownload(
        context: Context,
        dismissBanner: (() -> Unit)?
    ) {
        val appContext = context.applicationContext

        val snapshot = state.value
        // Taps are ignored while a download is running.
        if (snapshot.isDownloading) return

        // If the file is already downloaded, hand it to the installer right away.

        val file = snapshot.downloadedApkFile
        // A downloaded APK is reused only while it is still on disk. Otherwise the pending update
        // is downloaded again.
        if (file != null && file.exists()) {
            installApk(context, file, dismissBanner)
            return
        }
        // Nothing happens when no update has been fetched.
        val update = snapshot.update ?: return


        installJob?.cancel()
        installJob = scope.launch {
            DownloadTask(appContext, update)(context) { dismissBanner?.invoke() }
        }
    }

    fun installApk(
        context: Context,
        file: File?,
        dismissBanner: (() -> Unit)?
    ) {
        if (file == null) return
        if (!file.exists()) return
        // Without the install permission, the flag is raised and the banner dismissed.
        // resetUnknownSourcesPermissionFlag clears the flag again.
        if (!AppUpdateManager.canRequestPackageInstalls(context)) {
            state.update { it.copy(awaitingUnknownSourcesPermission = true) }
            dismissBanner?.invoke()
            return
        }
        state.update { it.copy(awaitingUnknownSourcesPermission = false) }
        // Only a failure changes state, and its message falls back to a fixed text when it has
        // none.
        val result = AppUpdateManager.installApk(context, file).exceptionOrNull()
        if (result != null) {
            state.update { it.copy(errorMessage = result.message ?: "Could not start installer") }
        }
    }

    /** The update host the banner and the update check ask. */
    internal const val UPDATE_HOST = "https://updates.example"
}
