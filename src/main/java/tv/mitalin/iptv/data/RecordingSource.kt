package tv.mitalin.iptv.data

/** Stream URL and user agent needed to open a stream for recording. */
data class RecordingSource(
    val url: String,
    val userAgent: String
)
