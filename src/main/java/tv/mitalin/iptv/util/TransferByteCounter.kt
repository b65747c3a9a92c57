/*
 * Counts network bytes for one transfer listener while forwarding every byte report to
 * BandwidthMeter. Network transfer starts also record in BandwidthMeter the time of the first one.
 */
package tv.mitalin.iptv.util

import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.util.concurrent.atomic.AtomicLong

class TransferByteCounter : TransferListener {
    val totalBytes = AtomicLong()

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

    /**
     * Under BandwidthMeter.lock the time is written only while it is still 0, so the first network
     * start stays and later ones are ignored.
     */
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        if (isNetwork) {
            synchronized(BandwidthMeter.lock) {
                if (BandwidthMeter.firstTransferTimeMs == 0L) {
                    BandwidthMeter.firstTransferTimeMs = SystemClock.elapsedRealtime()
                }
            }
        }
    }

    /**
     * Every transfer is forwarded, but only positive network counts reach totalBytes.
     */
    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        BandwidthMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
        if (isNetwork && bytesTransferred > 0) {
            totalBytes.addAndGet(bytesTransferred.toLong())
        }
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
}
