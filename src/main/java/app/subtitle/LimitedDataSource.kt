/*
 * Wraps a Media3 DataSource and passes every call through. When the URI path ends in .ass or .ssa,
 * it throws IOException once the subtitle is known or seen to exceed 4 MiB. open resets the byte
 * count and checks the reported length, and read trims each request so the count passes the limit
 * by at most one byte.
 */
package app.subtitle

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

@UnstableApi
class LimitedDataSource(val upstream: DataSource) : DataSource {
    private var isSubtitle = false
    private var bytesRead = 0

    override fun addTransferListener(listener: TransferListener) {
        upstream.addTransferListener(listener)
    }

    override fun close() {
        upstream.close()
    }

    override fun getResponseHeaders(): Map<String, List<String>> {
        return upstream.responseHeaders
    }

    override fun getUri(): Uri? {
        return upstream.uri
    }

    override fun open(dataSpec: DataSpec): Long {
        // Matching is case-insensitive because the path is lowercased first; a null path counts as
        // empty.
        val path = dataSpec.uri.path.orEmpty().lowercase()
        isSubtitle = path.endsWith(".ass") || path.endsWith(".ssa")
        bytesRead = 0

        val length = upstream.open(dataSpec)
        // A negative (unset) length passes this check, and the limit is then enforced by the read
        // count.
        if (isSubtitle && length > MAX_SUBTITLE_FILE_BYTES) {
            upstream.close()
            throw IOException("Subtitle exceeds the 4 MB limit.")
        }
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val allowed = if (isSubtitle) {
            // Allows one byte past the limit so an oversized stream is noticed: with 4,194,300
            // bytes read and 100 requested, 5 are allowed.
            minOf(length, MAX_SUBTITLE_FILE_BYTES + 1 - bytesRead)
        }
        else {
            length
        }

        val read = upstream.read(buffer, offset, allowed)
        if (read > 0 && isSubtitle) {
            bytesRead += read
            if (bytesRead > MAX_SUBTITLE_FILE_BYTES) {
                throw IOException("Subtitle exceeds the 4 MB limit.")
            }
        }
        return read
    }
}
