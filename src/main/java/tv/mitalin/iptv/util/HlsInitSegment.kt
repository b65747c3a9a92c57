/*
 * Describes an HLS init segment: URI, optional byte range, optional key.
 */
package tv.mitalin.iptv.util

/** Init (`#EXT-X-MAP`) segment. */
data class HlsInitSegment(val uri: String, val range: HlsByteRange?, val key: HlsKey?) {
    override fun toString(): String = "HlsInit(uri=$uri, range=$range, key=$key)"
}
