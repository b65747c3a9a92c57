/*
 * Presents a wrapped renderer's capabilities with a narrowed supportsFormat. Name, track type and
 * mixed-MIME adaptation are answered from the captured capabilities, while format queries go to
 * the underlying renderer's current capabilities. Which constructor was used fixes type, and
 * supportsFormat's casts depend on that pairing.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities

/**
 * Wrapper around a renderer's capabilities that forwards most calls but
 * limits supportsFormat to DTS formats (type 0) or to DTS, AC-3, E-AC-3
 * and TrueHD formats (type 1).
 */
class RendererCapabilitiesWrapper private constructor(val type: Int, val renderer: Renderer, val capabilities: RendererCapabilities): RendererCapabilities {
    /**
     * Type 0 is always paired with a DelegatingRenderer, and the cast for DTS formats relies on
     * this.
     */
    @UnstableApi
    constructor(delegate: DelegatingRenderer) : this(0, delegate, delegate.delegate.capabilities)

    /**
     * Type 1 is always paired with a RendererForwarder, and the cast in the type 1 branch relies
     * on this.
     */
    @UnstableApi
    constructor(forwarder: RendererForwarder) : this(1, forwarder, forwarder.renderer.capabilities)

    override fun getName(): String = when (type) {
        0 -> capabilities.name
        else -> capabilities.name
    }

    override fun getTrackType(): Int = when(type) {
        0 -> capabilities.trackType
        else -> capabilities.trackType
    }

    override fun supportsFormat(format: Format): Int = when(type) {
        0 -> when (format.sampleMimeType) {
             // For example, an AUDIO_AC3 format under type 0, or a null MIME type, returns
             // FORMAT_UNSUPPORTED_TYPE without querying the delegate.
             MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_DTS_HD -> (renderer as DelegatingRenderer).delegate.capabilities.supportsFormat(format)
             else -> C.FORMAT_UNSUPPORTED_TYPE
        }
        else -> when(format.sampleMimeType) {
            // For type 1, an AUDIO_E_AC3_JOC format is forwarded, while AAC returns
            // FORMAT_UNSUPPORTED_TYPE.
            MimeTypes.AUDIO_DTS,
            MimeTypes.AUDIO_DTS_HD,
            MimeTypes.AUDIO_AC3,
            MimeTypes.AUDIO_E_AC3,
            MimeTypes.AUDIO_E_AC3_JOC,
            MimeTypes.AUDIO_TRUEHD -> {
                (renderer as RendererForwarder).renderer.capabilities.supportsFormat(format)
            }
            else -> C.FORMAT_UNSUPPORTED_TYPE
        }
    }

    override fun supportsMixedMimeTypeAdaptation(): Int = when(type) {
        1 -> capabilities.supportsMixedMimeTypeAdaptation()
        else -> capabilities.supportsMixedMimeTypeAdaptation()
    }
}
