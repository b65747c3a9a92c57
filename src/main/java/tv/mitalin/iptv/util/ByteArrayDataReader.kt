package tv.mitalin.iptv.util

import androidx.media3.common.DataReader
import kotlin.jvm.internal.Ref

// Reads from a byte array; the read position is shared through the given counter.
internal class ByteArrayDataReader(
    private val position: Ref.IntRef,
    private val bytes: ByteArray
) : DataReader {
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        // Returns -1 once the shared position reaches the end. Near the end it returns fewer bytes
        // than requested.
        if (position.element >= bytes.size) return -1
        val bytesToCopy = minOf(readLength, bytes.size - position.element)
        System.arraycopy(bytes, position.element, buffer, offset, bytesToCopy)
        position.element += bytesToCopy
        return bytesToCopy
    }
}
