package tv.mitalin.iptv.util

import java.io.File

data class BannerState(
    val isChecking: Boolean,
    val update: UpdateCheckResult?,
    val showBanner: Boolean,
    val isDownloading: Boolean,
    val downloadProgress: Float?,
    val downloadedApkFile: File?,
    val awaitingUnknownSourcesPermission: Boolean,
    val errorMessage: String?
) {
    /**
     * Identifies the offered update; version "2.1" with code 42 gives "2.1-42". Null when no
     * update is known.
     */
    val updateKey: String?
        get() = update?.let { "${it.serverVersionName}-${it.serverVersionCode}" }
}
