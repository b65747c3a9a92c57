/*
 * Passes reads through to the wrapped stream, counts the bytes returned, and fails the read that
 * takes the total past the limit.
 */
package tv.mitalin.iptv.data

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

class SizeLimitedInputStream2(input: InputStream) : FilterInputStream(input) {
    var bytesRead = 0

    override fun read(): Int {
        val value = super.read()
        if (value >= 0) countBytes(1)
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = super.read(buffer, offset, length)
        // End of stream (-1) and zero-length reads add nothing to the count.
        if (count > 0) countBytes(count)
        return count
    }

    // Fails once more than 4 MiB have been read in total.
    private fun countBytes(count: Int) {
        bytesRead += count
        if (bytesRead > 4_194_304) throw IOException("Provider history is too large.")
    }
}
