package tv.mitalin.iptv.data

import java.security.MessageDigest

/**
 * Short stable hash of a JSON string: the first [HASH_LENGTH] bytes of its SHA-256 digest,
 * written as lowercase hex (two characters per byte).
 */
internal object AccountKeyHasher {

    /** Number of digest bytes kept. */
    private const val HASH_LENGTH = 12

    fun hashShort(json: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(json.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(HASH_LENGTH * 2)
        // Only the first 12 of the 32 SHA-256 bytes are kept, giving 24 hex characters.
        for (i in 0 until HASH_LENGTH) {
            // Kotlin bytes are signed, so mask to 0..255; e.g. -1 becomes 255 and is written "ff".
            val byte = digest[i].toInt() and 0xFF
            sb.append("0123456789abcdef"[byte ushr 4])
            sb.append("0123456789abcdef"[byte and 0x0F])
        }
        return sb.toString()
    }
}
