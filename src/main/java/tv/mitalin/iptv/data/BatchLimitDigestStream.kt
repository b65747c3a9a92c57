package tv.mitalin.iptv.data

import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import kotlin.jvm.internal.Ref

/**
 * Streams into the digest and fails fast once the running byte count exceeds
 * 32 MiB, so an oversized batch aborts at the limit.
 */
public class BatchLimitDigestStream(private val byteCounter: Ref.LongRef, private val digest: MessageDigest) :
    OutputStream() {

    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    override fun write(bytes: ByteArray, off: Int, len: Int) {
        // The counter is shared through Ref, so the limit spans every write, including this one.
        byteCounter.element += len.toLong()
        // 33554432 is 32 × 1024 × 1024; the oversize chunk is never digested.
        if (byteCounter.element > 33554432L) {
            throw IOException("Account edits exceed the safe batch limit. Your changes remain on this device.")
        }
        digest.update(bytes, off, len)
    }
}
