/*
 * Fetches one byte range for ParallelHttpDataSource on a worker thread, on a fresh source for
 * exactly that range. It validates the Content-Range and any expected ETag, reads the bytes, and
 * always closes the source through the owner.
 */
package tv.mitalin.iptv.util

import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.util.concurrent.Callable

/** Downloads one HTTP range and checks it against the expected range and ETag. */
internal class RangeDownloadTask(
    private val owner: ParallelHttpDataSource,
    private val generation: Long,
    private val original: DataSpec,
    private val position: Long,
    private val length: Long,
    private val totalLength: Long,
    private val expectedEtag: String?
) : Callable<ByteArray> {
    override fun call(): ByteArray {
        // A changed owner generation means this range was abandoned; it is checked before opening,
        // after creating the source and after reading.
        if (owner.generation != generation) throw IOException("Range cancelled")
        val source = owner.createSource()
        try {
            if (owner.generation != generation) throw IOException("Range cancelled")
            source.open(original.buildUpon().setPosition(position).setLength(length).build())
            val r = with(ParallelHttpDataSource) { source.parseContentRange() }
            // Example: position 1000, length 500, total 10000 must yield [1000, 1499, 10000]; a
            // null parse also fails.
            if (r == null || r[0] != position || r[1] != position + length - 1 || r[2] != totalLength) {
                throw IOException("Server returned an inconsistent HTTP range")
            }
            // Compares the last value of the first header named ETag in any letter case; a missing
            // header also fails.
            expectedEtag?.let { e ->
                val actual = source.getResponseHeaders().entries
                        .firstOrNull { it.key.equals("ETag", ignoreCase = true) }?.value?.lastOrNull()
                if (actual != e) throw IOException("Media changed during HTTP range download")
            }
            return with(ParallelHttpDataSource) { source.readFully(ByteArray(length.toInt())) }.also {
                if (owner.generation != generation) throw IOException("Range cancelled")
            }
        } finally {
            owner.closeSource(source)
        }
    }
}
