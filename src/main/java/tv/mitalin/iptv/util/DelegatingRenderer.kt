package tv.mitalin.iptv.util

import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities

/**
 * Renderer that delegates to the wrapped FFmpeg audio renderer but reports its own capabilities.
 */
class DelegatingRenderer(val delegate: Renderer) : Renderer by delegate {
    /**
     * Built once, passing this renderer. Every other Renderer call goes straight to the delegate.
     */
    val capabilities = RendererCapabilitiesWrapper(this)
    override fun getCapabilities(): RendererCapabilities = capabilities
}
