/*
 * Bounded, synchronized store of font files, keyed by the SHA-256 hex of their bytes and kept in
 * insertion order. addFont returns without storing while suspended and for files under 4 bytes or
 * over 16 MiB. It also ignores names over 256 characters, missing font signatures, duplicates, and
 * anything past 24 fonts or 32 MiB in total.
 */
package app.subtitle

import java.security.MessageDigest

private const val MAX_FONT_FILE_BYTES = 16 * 1024 * 1024
private const val MAX_FONT_NAME_LENGTH = 256
private const val MAX_CACHED_FONTS = 24
private const val MAX_TOTAL_FONT_BYTES = 32 * 1024 * 1024

class FontCache {
    private val fonts = LinkedHashMap<String, Font>()
    private var usedBytes = 0
    @JvmField
    var suspended = false

    @Synchronized
    fun addFont(name: String, bytes: ByteArray) {
        if (suspended) {
            return
        }
        if (bytes.size < 4 ||
            bytes.size > MAX_FONT_FILE_BYTES ||
            name.length > MAX_FONT_NAME_LENGTH
        ) {
            return
        }
        // Accept only TrueType, OpenType and font collection signatures
        val signature = bytes.take(4).toByteArray()
        val validSignature =
            signature.contentEquals(byteArrayOf(0, 1, 0, 0)) ||
                String(signature, Charsets.US_ASCII) in listOf("OTTO", "ttcf", "true")
        if (!validSignature) {
            return
        }
        // Keying by content keeps one copy of a font even when it arrives under two names.
        val key = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (key in fonts ||
            fonts.size >= MAX_CACHED_FONTS ||
            usedBytes + bytes.size > MAX_TOTAL_FONT_BYTES
        ) {
            return
        }
        // Keeps only the text after the last slash or backslash: fonts/a\b.ttf becomes b.ttf.
        val safeName = name.substringAfterLast('/').substringAfterLast('\\')
        fonts[key] = Font(key, safeName, bytes)
        usedBytes += bytes.size
    }

    @Synchronized
    fun getFonts(): List<Font> = fonts.values.toList()

    @Synchronized
    fun clear() {
        fonts.clear()
        usedBytes = 0
    }
}
