package tv.mitalin.iptv.data

import app.settings.ConfigStagingAction
import java.io.OutputStream

/** Splits written bytes into 64 KiB chunks and hands each one with its index to [onChunk]. */
internal class ChunkingOutputStream(private val onChunk: ConfigStagingAction) : OutputStream() {
    /**
     * The buffer is reused, so each chunk handed on is a copy.
     */
    private val buffer = ByteArray(65_536)
    private var bufferedLength = 0
    private var chunkIndex = 0

    /** Sends the bytes buffered so far as the next chunk. */
    fun flushBuffer() {
        if (bufferedLength > 0) {
            onChunk(chunkIndex++, buffer.copyOf(bufferedLength))
            bufferedLength = 0
        }
    }

    override fun write(value: Int) {
        write(byteArrayOf(value.toByte()), 0, 1)
    }

    override fun write(input: ByteArray, inputOffset: Int, length: Int) {
        var sourceOffset = inputOffset
        var remaining = length
        while (remaining > 0) {
            val count = minOf(remaining, buffer.size - bufferedLength)
            input.copyInto(buffer, bufferedLength, sourceOffset, sourceOffset + count)
            bufferedLength += count; sourceOffset += count; remaining -= count
            // A write longer than the free space fills the buffer, sends it, and continues with
            // the rest.
            if (bufferedLength == buffer.size) flushBuffer()
        }
    }
}
