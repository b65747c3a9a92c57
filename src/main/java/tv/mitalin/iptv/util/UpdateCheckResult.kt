/*
 * Holds the result of comparing a server release with the installed app. isUpdateAvailable
 * decides, and needs the available flag.
 */
package tv.mitalin.iptv.util

data class UpdateCheckResult(
    val available: Boolean,
    val serverVersionName: String,
    val serverVersionCode: Long,
    val installedVersionName: String,
    val installedVersionCode: Long,
    val apkUrl: String,
    val fileSizeBytes: Long = 0L,
    val updatedAt: String = "",
    val releaseNotes: String = "",
    val sha256: String = ""
) {
    /**
     * The available flag is always false here, so isUpdateAvailable is false for results built
     * this way.
     */
    constructor(
        serverVersionName: String,
        serverVersionCode: Long,
        installedVersionCode: Long,
        installedVersionName: String,
        apkUrl: String
    ) : this(
        available = false,
        serverVersionName = serverVersionName,
        serverVersionCode = serverVersionCode,
        installedVersionName = installedVersionName,
        installedVersionCode = installedVersionCode,
        apkUrl = apkUrl
    )

    val isUpdateAvailable: Boolean
        get() = available && when {
            serverVersionCode > installedVersionCode -> true
            serverVersionCode < installedVersionCode -> false
            // With equal codes, a non-blank server name that differs still counts: codes 42 and 42
            // with different names give true.
            serverVersionName.isNotBlank() && serverVersionName != installedVersionName ->
                serverVersionCode >= installedVersionCode
            else -> false
        }
}
