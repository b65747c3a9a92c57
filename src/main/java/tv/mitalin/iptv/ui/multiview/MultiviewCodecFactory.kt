/*
 * A codec adapter factory that passes non-video formats straight to the default factory. For each
 * video decoder it first asks the limiter for a slot under that codec's name, bounded by the
 * codec's maximum supported instances. The adapter it returns gives that slot back when it is
 * released.
 */
package tv.mitalin.iptv.ui.multiview

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

@UnstableApi
class MultiviewCodecFactory(context: Context, internal val limiter: MultiviewDecoderLimiter) : MediaCodecAdapter.Factory {
    private val delegate = DefaultMediaCodecAdapterFactory(context.applicationContext)

    override fun createAdapter(configuration: MediaCodecAdapter.Configuration): MediaCodecAdapter {
        if (!MimeTypes.isVideo(configuration.format.sampleMimeType)) return delegate.createAdapter(configuration)
        val info = configuration.codecInfo
        // With no slot free, decoder creation fails with an IOException instead of creating one.
        if (!limiter.acquire(info.name, info.maxSupportedInstances)) throw IOException("No free video decoder")
        val adapter = try {
            delegate.createAdapter(configuration)
        } catch (e: Throwable) {
            limiter.release(info.name)
            throw e
        }
        val released = AtomicBoolean(false)
        return object : MediaCodecAdapter by adapter {
            override fun release() {
                // Only the first release call returns the slot, and the finally block returns it
                // even when the adapter's own release throws.
                if (!released.compareAndSet(false, true)) return
                try {
                    adapter.release()
                } finally {
                    limiter.release(info.name)
                }
            }
        }
    }

}
