/*
 * Wraps a response stream and caps the total bytes read at 8 MiB. Once the budget is spent, the
 * next read throws IOException instead of returning data.
 */
package tv.mitalin.iptv.data.sports

import java.io.FilterInputStream

internal class LimitedSportsStream(
    input: java.io.InputStream,
) : FilterInputStream(input) {
    // Maximum number of bytes that may be read (8 MiB).
    private var remaining = 8_388_608L

    override fun read(): Int {
        if (remaining <= 0) throw java.io.IOException("Sports response too large.")
        val byte = super.read()
        if (byte >= 0) remaining -= 1
        return byte
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (remaining <= 0) throw java.io.IOException("Sports response too large.")
        // The requested length is clamped to the remaining budget, so one call never reads past
        // the cap.
        val count = `in`.read(buffer, offset, minOf(length.toLong(), remaining).toInt())
        if (count > 0) remaining -= count
        return count
    }
}
