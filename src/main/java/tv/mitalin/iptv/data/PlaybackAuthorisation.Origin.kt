package tv.mitalin.iptv.data

/**
 * Where a played video came from: its playlist or addon, classification and
 * category, and when this record was saved.
 */
data class Origin(
    val playlistId: Long? = null,
    val addonUrl: String? = null,
    val classification: String? = null,
    val savedAt: Long = System.currentTimeMillis(),
    val categoryId: String? = null,
)
