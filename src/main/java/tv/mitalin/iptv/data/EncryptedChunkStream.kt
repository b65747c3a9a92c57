/*
 * Encrypts everything written to it as a series of AES-GCM chunks of up to 64 KiB. Bytes collect
 * in a buffer, and flushChunk seals each chunk with a fresh cipher whose IV the provider
 * generates. Each chunk is bound to its index and a last-chunk flag through the AAD, so reordered
 * or truncated chunks fail authentication. The stream never closes or flushes output; the caller
 * owns it.
 */
package tv.mitalin.iptv.data

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey

class EncryptedChunkStream(
    private val output: BufferedOutputStream,
    private val key: SecretKey
) : OutputStream() {

    private val buffer = ByteArray(64 * 1024)
    private var bufferLength = 0
    private var chunkIndex = 0
    /**
     * Once set, further writes throw, and a repeated close writes nothing.
     */
    internal var finished = false

    override fun close() {
        if (finished) return
        finished = true
        flushChunk(last = true)
    }

    override fun write(value: Int) {
        if (finished) throw IOException("Stream already finished.")
        // A full buffer is sealed only when more data arrives, so the chunk marked last holds the
        // final bytes; with no data written it is empty.
        if (bufferLength >= buffer.size) flushChunk(last = false)
        buffer[bufferLength++] = value.toByte()
    }

    override fun write(source: ByteArray, offset: Int, length: Int) {
        if (finished) throw IOException("Stream already finished.")
        var position = offset
        var remaining = length
        while (remaining > 0) {
            if (bufferLength >= buffer.size) flushChunk(last = false)
            val count = minOf(buffer.size - bufferLength, remaining)
            System.arraycopy(source, position, buffer, bufferLength, count)
            bufferLength += count
            position += count
            remaining -= count
        }
    }

    fun flushChunk(last: Boolean) {
        val encrypted = runCatching {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, key)
                // The AAD is the big-endian chunk index followed by the flag, so chunk 258 that is
                // not last gives 00 00 01 02 00.
                val header = ByteArray(5)
                header[0] = (chunkIndex ushr 24).toByte()
                header[1] = (chunkIndex ushr 16).toByte()
                header[2] = (chunkIndex ushr 8).toByte()
                header[3] = chunkIndex.toByte()
                header[4] = if (last) 1 else 0
                updateAAD(header)
                doFinal(buffer, 0, bufferLength) to iv
            }
        }.getOrElse { throw IllegalStateException("Secure storage is unavailable for account EPG settings.", it) }

        val (chunk, iv) = encrypted
        // Each chunk is written as a 4-byte IV length, the IV, a 4-byte ciphertext length and the
        // ciphertext with its tag.
        output.write(java.nio.ByteBuffer.allocate(4).putInt(iv.size).array())
        output.write(iv)
        output.write(java.nio.ByteBuffer.allocate(4).putInt(chunk.size).array())
        output.write(chunk)
        bufferLength = 0
        chunkIndex++
    }
}
