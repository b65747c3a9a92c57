package app.cast

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The VOD transcode bridge of the cast proxy (/vod_hls/<token>/): it would turn a container or
 * audio format a receiver cannot play into HLS segments. This build has no transcoding engine, so
 * the bridge reports failure at once and the proxy serves the stream unchanged instead.
 */
class CastHlsTranscodeBridge(
    val context: Context,
    val sessionId: String,
    val sourceUrl: String,
    val userAgent: String,
    val requestHeaders: Map<String, String>,
    val startPositionMs: Long,
) : Runnable {
    val running = AtomicBoolean(false)
    @Volatile var worker: Thread? = null
    @Volatile var failed = false
    @Volatile var finished = false
    @Volatile var latestSegmentIndex = -1L
    val segments = ConcurrentHashMap<Long, HlsSegment>()
    @Volatile var segmentCounter = 0
    @Volatile var frameCounter = 0
    private val lock = Object()

    override fun run() = runTranscode()

    /** No engine: ends at once as failed, waking anyone waiting for data. */
    fun runTranscode() {
        synchronized(lock) {
            failed = true
            finished = true
            running.set(false)
            lock.notifyAll()
        }
    }

    /** Waits up to [timeoutMs] for a first segment; false when none came or the bridge failed. */
    fun waitForData(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (segments.isEmpty() && !failed && !finished) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0L) break
                runCatching { lock.wait(left) }
            }
        }
        return segments.isNotEmpty()
    }

    fun stop() {
        running.set(false)
        runCatching { worker?.interrupt() }
        worker = null
        segments.clear()
    }
}
