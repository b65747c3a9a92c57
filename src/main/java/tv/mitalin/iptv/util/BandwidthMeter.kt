/*
 * Records bytes read over the network into eight rotating 500 ms slots, so that throughput over
 * the last 4 seconds can be worked out from them. Media3 calls the listener methods, and only
 * calls with isNetwork true change state. Each write happens while holding lock, so readers of
 * these public fields need it too.
 */
package tv.mitalin.iptv.util

import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Transfer listener that records throughput into a rolling window of time buckets.
 * Tracks network bytes only (ignores local/asset reads).
 */
object BandwidthMeter : TransferListener {
    // 500ms buckets × 8 = 4 seconds sliding window
    private const val BUCKET_MS = 500L
    private const val NUM_BUCKETS = 8
    val bucketIds = LongArray(NUM_BUCKETS)
    val bucketBytes = LongArray(NUM_BUCKETS)
    var firstTransferTimeMs = 0L
    var activeTransfers = 0
    val lock = Any()

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        if (isNetwork) synchronized(lock) {
            // Zero means nothing has been seen yet, so only the first network transfer sets this.
            if (firstTransferTimeMs == 0L) firstTransferTimeMs = SystemClock.elapsedRealtime()
        }
    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        if (bytesTransferred <= 0 || !isNetwork) return
        val now = SystemClock.elapsedRealtime()
        val bucketId = now / BUCKET_MS
        // For example, now = 12345 gives bucketId 24 and idx 0. Bucket 32, 4 seconds later, reuses
        // idx 0.
        val idx = (bucketId % NUM_BUCKETS).toInt()
        synchronized(lock) {
            if (firstTransferTimeMs == 0L) firstTransferTimeMs = now
            // A different id means the slot still holds a bucket at least 4 s old, so its count is
            // replaced rather than added to.
            if (bucketIds[idx] != bucketId) {
                bucketIds[idx] = bucketId
                bucketBytes[idx] = bytesTransferred.toLong()
            } else {
                bucketBytes[idx] += bytesTransferred
            }
        }
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
}
