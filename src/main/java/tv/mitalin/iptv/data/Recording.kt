package tv.mitalin.iptv.data

/**
 * One finished (or, while it runs, partial) recording or download on the device. [startUnix] and
 * [durationSeconds] give the recorded span; [sourceType] is null or "live" for live TV recordings
 * and the content type ("vod", "addon", "catchup"...) for downloads.
 */
data class Recording(
    val id: Long,
    val title: String,
    val channelName: String,
    val filePath: String,
    val startUnix: Long,
    val durationSeconds: Long,
    val fileSizeBytes: Long = 0L,
    val logoUrl: String? = null,
    val description: String? = null,
    val playlistId: Long = -1L,
    val streamId: Int = 0,
    val programmeStartUnix: Long = 0L,
    val seriesId: Long = 0L,
    val sourceType: String? = "live",
    val contentId: String? = null,
) {
    /** True while the recording's file (a path, or a content:// document) still exists. */
    fun isExistingOnDisk(context: android.content.Context): Boolean =
        if (filePath.startsWith("content://")) {
            runCatching {
                context.contentResolver.openFileDescriptor(android.net.Uri.parse(filePath), "r")?.use { true } ?: false
            }.getOrDefault(false)
        } else {
            filePath.isNotBlank() && java.io.File(filePath).isFile
        }

    /** A URI string a player can open: content:// as stored, a path as file://; null once the file is gone. */
    fun playbackUriString(context: android.content.Context): String? = when {
        !isExistingOnDisk(context) -> null
        filePath.startsWith("content://") -> filePath
        else -> android.net.Uri.fromFile(java.io.File(filePath)).toString()
    }
}
