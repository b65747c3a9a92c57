/*
 * Exposes one SampleQueue of a BufferedMediaPeriod to the player. Reads and skips hold the owner's
 * lock, which RewindTrackOutput also holds while writing the queue, and errors come from the
 * owner's stored load error.
 */
package app.feed

import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream

internal class RewindSampleStream(
    private val owner: BufferedMediaPeriod,
    private val queue: SampleQueue
) : SampleStream {

    override fun isReady(): Boolean {
        return queue.isReady(owner.loadingComplete)
    }

    override fun maybeThrowError() {
        // Rethrows the IOException that RewindTrackOutput stores when a format carries DRM data.
        owner.loadError?.let { throw it }
    }

    override fun readData(
        formatHolder: FormatHolder, 
        buffer: DecoderInputBuffer, 
        readFlags: Int
    ): Int {
        synchronized(owner.lock) {
            return queue.read(formatHolder, buffer, readFlags, owner.loadingComplete)
        }
    }

    override fun skipData(positionUs: Long): Int {
        // The count and the skip share one lock, so a write cannot change the queue between them.
        synchronized(owner.lock) {
            val skipCount = queue.getSkipCount(positionUs, owner.loadingComplete)
            queue.skip(skipCount)
            return skipCount
        }
    }
}
