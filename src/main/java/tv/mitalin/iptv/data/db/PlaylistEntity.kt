package tv.mitalin.iptv.data.db

/**
 * One configured playlist.
 */
data class PlaylistEntity(
    val id: Long = 0,
    val label: String,
    val serverUrl: String,
    val username: String,
    val password: String,
    val isActive: Boolean = true,
    val isPrimary: Boolean = false,
    val type: Int = 0,
    val epgUrl: String = "",
    val sortOrder: Int = 0,
) {
    companion object {
        /** Extracts the host name out of a URL; falls back to the whole
         *  URL when no host can be found. */
        fun hostLabel(url: String): String {
            return url.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore(':')
                .takeIf { it.isNotBlank() }
                ?: url
        }
    }
}
