/*
 * Holds a cached fetch's time in milliseconds, entry count and source URL.
 */
package tv.mitalin.iptv.data

data class CacheMetadata(
    val fetchedAtMs: Long,
    val entryCount: Int,
    val sourceUrl: String,
)
