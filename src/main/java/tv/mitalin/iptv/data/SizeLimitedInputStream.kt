/*
 * Wraps a portal response stream and throws an IOException once more than maxBytes bytes have been
 * read through it.
 */
package tv.mitalin.iptv.data

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/** Counts read bytes and aborts once the portal response exceeds its size limit. */
class SizeLimitedInputStream(
    input: InputStream,
    private val maxBytes: Int
) : FilterInputStream(input) {
    private var bytesRead = 0L

    override fun read(): Int =
        super.read().also {
            if (it >= 0 && ++bytesRead > maxBytes) throw IOException("Portal response is too large.")
        }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        `in`.read(buffer, offset, length).also {
            // Only positive counts are added, and the data is already in the buffer when it
            // throws. With maxBytes 100, reads of 60 then 50 fail at 110.
            if (it > 0 && run { bytesRead += it; bytesRead > maxBytes }) {
                throw IOException("Portal response is too large.")
            }
        }
}
