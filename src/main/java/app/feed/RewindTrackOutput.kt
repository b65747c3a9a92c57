/*
 * Receives one track's extracted samples for a BufferedMediaPeriod and writes them into a
 * SampleQueue on the owner's allocator, where RewindSampleStream reads them. Every queue write
 * holds owner.lock and is skipped once the owner is released. Byte writes first call
 * owner.waitForMemory, and format and metadata calls end with owner.scheduleDiscard. Encrypted
 * formats or samples are refused through the owner's memoryCallback and an IOException. Sample
 * times are shifted by owner.lastSeekUs, which video samples may adjust when timestamps jump.
 */
package app.feed

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.extractor.TrackOutput
import java.io.EOFException
import java.io.IOException
import kotlin.math.max

internal class RewindTrackOutput(
    private val owner: BufferedMediaPeriod,
    private val trackId: Int,
    internal val type: Int
) : TrackOutput {
    
    internal val sampleQueue: SampleQueue = SampleQueue.createWithoutDrm(owner.allocator)
    /**
     * Each read copies at most 16384 bytes through this array; because it is reused, its contents
     * are valid only until the next call.
     */
    private val scratchBuffer = ByteArray(16384)   // reusable scratch buffer

    override fun format(format: Format) {
        // Encrypted content is not supported by the local rewind buffer.
        if (format.drmInitData != null) {
            // The error is stored rather than thrown, so the format never reaches the queue and
            // RewindSampleStream.maybeThrowError raises it later.
            owner.memoryCallback.invoke()
            owner.loadError = IOException("Encrypted feeds cannot use this local rewind buffer.")
            return
        }

        // Exclusive access to sampleQueue
        synchronized(owner.lock) {
            if (!owner.released) {
                sampleQueue.format(format)
            }
        }
        owner.scheduleDiscard()
    }

    override fun sampleData(
        input: DataReader, 
        length: Int, 
        allowEndOfInput: Boolean, 
        sampleDataParts: Int
    ): Int {
        if (!owner.released) {
            owner.waitForMemory()
        }
        
        // At most one scratch buffer is read per call; returning the shorter count makes the
        // extractor call again for the rest.
        val bytesRead = input.read(scratchBuffer, 0, length.coerceAtMost(scratchBuffer.size))
        if (bytesRead == C.RESULT_END_OF_INPUT) {
            if (allowEndOfInput) return C.RESULT_END_OF_INPUT
            throw EOFException()
        }
        
        synchronized(owner.lock) {
            // After release, the bytes are still taken from the input but dropped.
            if (!owner.released) {
                sampleQueue.sampleData(
                    ParsableByteArray(scratchBuffer, bytesRead), 
                    bytesRead, 
                    sampleDataParts
                )
            }
        }
        return bytesRead
    }

    override fun sampleData(
        data: ParsableByteArray, 
        length: Int, 
        sampleDataParts: Int
    ) {
        // Copies in chunks of at most 16384 bytes and calls waitForMemory before each chunk, not
        // once for the whole length.
        var remaining = length
        while (remaining > 0) {
            if (!owner.released) {
                owner.waitForMemory()
            }
            
            val chunk = remaining.coerceAtMost(scratchBuffer.size)
            synchronized(owner.lock) {
                if (!owner.released) {
                    sampleQueue.sampleData(
                        data, 
                        chunk, 
                        sampleDataParts
                    )
                } else {
                    // After release, the chunk is skipped so the array position still advances by
                    // the full length.
                    data.skipBytes(chunk)
                }
                remaining -= chunk
            }
        }
    }

    override fun sampleMetadata(
        timeUs: Long, 
        flags: Int, 
        size: Int, 
        offset: Int, 
        cryptoData: TrackOutput.CryptoData?
    ) {
        synchronized(owner.lock) {
            if (owner.released) return@sampleMetadata
            
            // Encrypted samples are rejected, whether marked by crypto data or by the encrypted flag.
            if (cryptoData != null || (flags and C.BUFFER_FLAG_ENCRYPTED) != 0) {
                owner.memoryCallback.invoke()
                throw IOException("Encrypted feeds cannot use this local rewind buffer.")
            }

            // Timestamps are shifted by an accumulated offset. On the video track, a jump of more than
            // 5 s back or 30 s forward from the latest timestamp moves the offset so that sampling
            // continues 40 ms after it.
            val startUs = owner.lastSeekUs
            // Example: with lastSeekUs at 0 and initialSeekUs at 100 s, a video sample at 200 s
            // lies past 130 s. fixedStart is then 100.04 s and the correction is -99.96 s, so
            // lastSeekUs becomes -99.96 s and the sample is queued at 100.04 s. Later samples of
            // every track take the same offset.
            var absoluteTimeUs = startUs + timeUs

            // Only the video track updates the timestamp tracking state
            val isVideo = owner.videoTrackId != null && trackId == owner.videoTrackId
            
            if (isVideo) {
                val currentStart = owner.initialSeekUs
                if (currentStart != C.TIME_UNSET && 
                    (absoluteTimeUs < (currentStart - 5_000_000) || absoluteTimeUs > (currentStart + 30_000_000))) {
                    
                    val fixedStart = currentStart + 40000
                    val correction = fixedStart - absoluteTimeUs
                    owner.lastSeekUs += correction
                    absoluteTimeUs = timeUs + owner.lastSeekUs
                }
                val currentStartOpt = if (currentStart != C.TIME_UNSET) currentStart else null
                // initialSeekUs holds the largest video time queued so far, so each jump test
                // compares against the newest video sample.
                owner.initialSeekUs = max(currentStartOpt ?: absoluteTimeUs, absoluteTimeUs)
            }
            
            // Crypto data is passed as null because encrypted samples never get this far.
            sampleQueue.sampleMetadata(
                absoluteTimeUs, 
                flags, 
                size, 
                offset, 
                null
            )
        }
        
        // scheduleDiscard runs only after the lock has been released.
        owner.scheduleDiscard()
    }

}
