package tv.mitalin.iptv.util

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities

/**
 * Renderer that forwards everything to [renderer] but reports capabilities limited to the
 * surround formats (DTS, AC-3, E-AC-3, TrueHD) it is added for.
 */
@UnstableApi
class RendererForwarder(val renderer: Renderer) : Renderer by renderer {
    private val capabilities = RendererCapabilitiesWrapper(this)
    override fun getCapabilities(): RendererCapabilities = capabilities
}
