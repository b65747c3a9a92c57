/*
 * Serves a Media3 read by opening one bounded probe request and checking its Content-Range. When
 * the range starts at the requested position, it keeps the probe's bytes as the first chunk,
 * queues further fixed-size range downloads on a shared pool and hands bytes out in offset order
 * from each finished future. Non-GET requests, and servers whose reply lacks a matching
 * Content-Range, are served by one plain OkHttp source instead. Every created source is tracked so
 * close can shut it. Close bumps generation, cancels queued futures and resets read state, and
 * open calls close before anything else.
 */
package tv.mitalin.iptv.util

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future

/**
 * An HTTP source that fetches contiguous byte ranges of GET requests in parallel.
 */
@UnstableApi
internal class ParallelHttpDataSource(
    private val sourceFactory: OkHttpDataSource.Factory,
    private val parallelism: Int,
    private val rangeSize: Long,
) : DataSource {
    companion object {
        /**
         * One pool is shared by all instances, so six threads cap concurrent range downloads
         * across every open source; daemon threads do not keep the process alive.
         */
        private val RANGE_EXECUTOR = java.util.concurrent.Executors.newFixedThreadPool(6, rangeThreads())
        /** Daemon threads named "parallel-range-N". */
        private fun rangeThreads(): java.util.concurrent.ThreadFactory {
            val next = java.util.concurrent.atomic.AtomicInteger(1)
            return java.util.concurrent.ThreadFactory { r -> Thread(r, "parallel-range-${next.getAndIncrement()}").apply { isDaemon = true } }
        }

        /**
         * A header such as "bytes 0-1023/5000" yields start 0, inclusive end 1023 and total length
         * 5000.
         */
        private val CONTENT_RANGE_PATTERN = Regex("""bytes (\d+)-(\d+)/(\d+)""", RegexOption.IGNORE_CASE)

        /** Reads the inclusive start and end offsets plus total length from a ranged response. */
        internal fun OkHttpDataSource.parseContentRange(): List<Long>? {
            // Returns null when the header is absent or carries more than one value.
            val value = responseHeaders.entries
                .firstOrNull { (name, _) -> name.equals("Content-Range", ignoreCase = true) }
                ?.value
                ?.singleOrNull()
                ?.trim()
                ?: return null
            return CONTENT_RANGE_PATTERN.matchEntire(value)
                ?.groupValues
                ?.drop(1)
                ?.map(String::toLong)
        }

        /** Fills [buffer] exactly, converting premature stream exhaustion into an I/O failure. */
        internal fun OkHttpDataSource.readFully(buffer: ByteArray): ByteArray {
            var offset = 0
            // A read of zero bytes just loops again; only end of input aborts.
            while (offset < buffer.size) {
                val read = read(buffer, offset, buffer.size - offset)
                if (read == C.RESULT_END_OF_INPUT) throw IOException("Truncated HTTP range")
                if (read > 0) offset += read
            }
            return buffer
        }
    }

    init {
        // Buffers are ByteArrays sized from rangeSize, so it must fit in an Int; parallelism is
        // limited to 1 through 4.
        require(parallelism in 1 until 5 && rangeSize in 1..Integer.MAX_VALUE)
    }

    private val transferListeners = CopyOnWriteArrayList<TransferListener>()
    private val openSources = ConcurrentHashMap.newKeySet<OkHttpDataSource>()
    /**
     * Non-null only in passthrough mode, where read delegates straight to this source.
     */
    private var activeSource: OkHttpDataSource? = null
    private var dataSpec: DataSpec? = null
    private var resourceLength = 0L
    private var nextRangeStart = 0L
    private var rangeEnd = 0L
    private val pendingRanges = ArrayDeque<Future<ByteArray>>()
    private var buffer = ByteArray(0)
    private var bufferPos = 0
    private var uri: Uri? = null
    private var responseHeaders: Map<String, List<String>> = emptyMap()
    private var bytesRemaining = 0L
    /**
     * Incremented by every close and handed to each submitted download task along with its range.
     */
    @Volatile
    internal var generation = 0L

    override fun addTransferListener(transferListener: TransferListener) {
        transferListeners += transferListener
    }

    override fun open(dataSpec: DataSpec): Long {
        // Cancels downloads and closes sources left from any previous open, so state never mixes
        // between specs.
        close()
        this.dataSpec = dataSpec
        if (dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET) return createSource().let { source ->
            activeSource = source
            try {
                source.open(dataSpec).also {
                    uri = source.uri
                    responseHeaders = source.responseHeaders
                }
            } catch (e: IOException) {
                close()
                throw e
            }
        }
        val probe = createSource()
        return try {
            // The probe asks for at most rangeSize bytes: with a 1 MiB rangeSize, an unset length
            // probes 1 MiB and a 300 KB length probes 300 KB.
            probe.open(dataSpec.buildUpon().setLength(rangeSize.coerceAtMost(dataSpec.length.takeUnless { it == C.LENGTH_UNSET.toLong() } ?: rangeSize)).build())
            val range = probe.parseContentRange()
            if (range == null || range[0] != dataSpec.position) {
                // An arbitrary stream that rejects bounded GETs cannot be split safely. Let a plain
                // source honor the complete DataSpec instead.
                closeSource(probe)
                createSource().let { source ->
                    activeSource = source
                    source.open(dataSpec).also {
                        uri = source.uri
                        responseHeaders = source.responseHeaders
                    }
                }
            } else {
                resourceLength = range[2]
                require(range[1] < resourceLength && range[1] >= range[0]) { "Invalid Content-Range" }
                // With total 5000, position 1000 and unset length, bytesRemaining is 4000 and
                // rangeEnd is 5000.
                bytesRemaining = (resourceLength - dataSpec.position).coerceAtMost(dataSpec.length.takeUnless { it == C.LENGTH_UNSET.toLong() } ?: Long.MAX_VALUE)
                rangeEnd = dataSpec.position + bytesRemaining
                uri = probe.uri
                responseHeaders = probe.responseHeaders
                // The probe's body becomes the first buffer, so nextRangeStart begins right after
                // it.
                buffer = probe.readFully(ByteArray(rangeSize.coerceAtMost(bytesRemaining).toInt()))
                nextRangeStart = dataSpec.position + buffer.size
                repeat(parallelism) { prefetchNextRange() }
                bytesRemaining
            }
        } catch (e: IOException) {
            close()
            throw e
        } catch (e: Exception) {
            close()
            throw IOException(e)
        } finally {
            // Runs on every path; in the fallback branch the probe was already closed above.
            closeSource(probe)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        activeSource?.let { return it.read(buffer, offset, length) }
        if (dataSpec == null) throw IOException("Source is closed")
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        // Futures are queued in offset order, so taking the oldest keeps bytes sequential; each
        // consumed range queues one more to keep the pipeline full.
        if (bufferPos == this.buffer.size) {
            val future = pendingRanges.removeFirstOrNull() ?: throw IOException("Missing HTTP range")
            try {
                this.buffer = future.get()
            } catch (e: Exception) {
                if (e is InterruptedException) Thread.currentThread().interrupt()
                // Unwraps the executor's wrapper so the download's own failure becomes the cause.
                throw IOException("HTTP range failed", e.cause ?: e)
            }
            bufferPos = 0
            prefetchNextRange()
        }

        // A read never crosses a chunk boundary; asking for 8192 bytes with 100 left in the buffer
        // returns 100.
        val read = length.coerceAtMost(this.buffer.size - bufferPos)
        this.buffer.copyInto(buffer, offset, bufferPos, bufferPos + read)
        bufferPos += read
        bytesRemaining -= read
        return read
    }

    override fun getUri(): Uri? = uri

    override fun getResponseHeaders(): Map<String, List<String>> = responseHeaders

    /** Queues the next fixed-size range for the current generation. */
    private fun prefetchNextRange() {
        val spec = dataSpec ?: return
        if (nextRangeStart >= rangeEnd) return
        // The last range is shortened to end at rangeEnd: with rangeSize 1500 and 4000 bytes after
        // the probe's first chunk, ranges of 1500, 1500 and 1000 are queued.
        val length = minOf(rangeSize, rangeEnd - nextRangeStart)
        val position = nextRangeStart
        val resource = resourceLength
        // Taken from the probe's headers; null when the header is missing or multi-valued.
        val expectedEtag = responseHeaders.entries.firstOrNull { (name, _) -> name.equals("ETag", ignoreCase = true) }?.value?.singleOrNull()
        nextRangeStart += length
        pendingRanges.addLast(RANGE_EXECUTOR.submit(RangeDownloadTask(this, generation, spec, position, length, resource, expectedEtag)))
    }

    /** Creates a source with the registered transfer listeners and tracks it for [close]. */
    internal fun createSource(): OkHttpDataSource = sourceFactory.createDataSource().also { source ->
        transferListeners.forEach(source::addTransferListener)
        openSources += source
    }

    /** Closes one source and stops tracking it. */
    internal fun closeSource(source: OkHttpDataSource) {
        try {
            source.close()
        } finally {
            openSources -= source
        }
    }

    override fun close() {
        generation++
        pendingRanges.forEach { it.cancel(true) }
        pendingRanges.clear()
        // runCatching keeps one failing close from leaving the other sources open.
        openSources.forEach { source -> runCatching { closeSource(source) } }
        activeSource = null
        dataSpec = null
        uri = null
        responseHeaders = emptyMap()
        buffer = ByteArray(0)
        bufferPos = 0
        bytesRemaining = 0
    }

}
