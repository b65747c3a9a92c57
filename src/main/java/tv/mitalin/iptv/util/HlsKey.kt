package tv.mitalin.iptv.util

import java.util.Arrays

/**
 * #EXT-X-KEY attributes.
 */
data class HlsKey(
    val method: String, val uri: String?, val format: String, val iv: ByteArray?,
) {
    // iv is hashed and printed by content, and comes before format in both.
    override fun hashCode(): Int {
        var result = method.hashCode()
        // A null uri or iv contributes 0 to the hash.
        result = 31 * result + (uri?.hashCode() ?: 0)
        result = 31 * result + (if (iv != null) Arrays.hashCode(iv) else 0)
        return 31 * result + format.hashCode()
    }

    /**
     * Arrays.toString prints "null" when iv is absent.
     */
    override fun toString(): String =
        "HlsKey(method=$method, uri=$uri, iv=${Arrays.toString(iv)}, format=$format)"
}
