/*
 * Decrypts a stream of AES-GCM frames and serves the plaintext through InputStream reads. When the
 * current buffer is drained, each read calls decryptNextFrame, which parses one length-prefixed IV
 * and ciphertext from source. The frame counter and final flag persist between calls, so frames
 * must be consumed strictly in order from the same stream.
 */
package tv.mitalin.iptv.data

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class EncryptedInputStream(
    internal val source: BufferedInputStream,
    private val key: SecretKey
) : InputStream() {

    private var frameCounter = 0
    internal var finalFrameReached = false
    private var buffer = ByteArray(0)
    private var bufferPosition = 0

    internal fun decryptNextFrame(): Boolean {
        if (finalFrameReached) return false

        // Peeking one byte makes an empty stream, or one that stops after a non-final frame, fail
        // here rather than read as a normal end.
        source.mark(1)
        if (source.read() < 0) throw EOFException("Encrypted stream ended without a final authenticated frame.")
        source.reset()
        val ivLength = SecureStringStore.readInt(source)
        if (ivLength !in 12..32) throw IOException("Invalid encrypted frame IV length.")
        val iv = ByteArray(ivLength)
        SecureStringStore.readFully(source, iv)
        val encryptedLength = SecureStringStore.readInt(source)
        // The lower bound of 16 equals the 128-bit GCM tag, so a 16-byte frame decrypts to an
        // empty buffer.
        if (encryptedLength !in 16..66560) {
            throw IOException("Invalid encrypted frame length.")
        }
        val encrypted = ByteArray(encryptedLength)
        SecureStringStore.readFully(source, encrypted)
        // A frame is final when nothing follows it in the stream.
        source.mark(1)
        val finalFrame = source.read() < 0
        if (!finalFrame) source.reset()

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        val counter = frameCounter
        // Frame index and final flag are authenticated to prevent reordering and truncation.
        cipher.updateAAD(
            byteArrayOf(
                (counter ushr 24).toByte(),
                (counter ushr 16).toByte(),
                (counter ushr 8).toByte(),
                counter.toByte(),
                if (finalFrame) 1 else 0
            )
        )
        // doFinal throws if the tag fails, which also happens when the frame's index or final flag
        // differ from the AAD.
        buffer = cipher.doFinal(encrypted)
        bufferPosition = 0
        frameCounter++
        if (finalFrame) finalFrameReached = true
        return true
    }

    override fun read(): Int {
        // This is a loop because a frame may decrypt to zero bytes; -1 comes only after the final
        // frame is drained.
        while (bufferPosition >= buffer.size) {
            if (!decryptNextFrame()) return -1
        }
        return buffer[bufferPosition++].toInt() and 0xFF
    }

    override fun read(b: ByteArray, offset: Int, count: Int): Int {
        if (count == 0) return 0
        while (bufferPosition >= buffer.size) {
            if (!decryptNextFrame()) return -1
        }
        // A read copies at most what remains of the current frame, so it can return fewer than
        // count bytes while more frames follow.
        val copied = minOf(count, buffer.size - bufferPosition)
        System.arraycopy(buffer, bufferPosition, b, offset, copied)
        bufferPosition += copied
        return copied
    }
}
