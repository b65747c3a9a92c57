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
)
