/*
 * Lets the parent factory build its video renderers, then swaps the first MediaCodecVideoRenderer
 * it added for a WorkaroundVideoRenderer. The replacement uses the same selector, joining time,
 * fallback flag, handler and listener, plus the parent's codec adapter factory. Every constructor
 * argument passes unchanged to AudioSubtitleRenderersFactory. Other renderers keep their
 * positions.
 */
package tv.mitalin.iptv.util

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import app.subtitle.AssSession

/**
 * Renderers factory that replaces the [MediaCodecVideoRenderer] built by the base factory
 * with a [WorkaroundVideoRenderer].
 */
class FallbackRenderersFactory(
    context: Context,
    preferPcm: Boolean,
    subtitleDecoder: AssSession?,
    decodePcm: Boolean,
    enableExtraProcessor: Boolean,
    playbackSpeed: Float,
    gainDb: Int,
) : AudioSubtitleRenderersFactory(
    context, preferPcm, subtitleDecoder, decodePcm,
    enableExtraProcessor, playbackSpeed, gainDb
) {

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // Taking the size before the parent call limits the search to renderers added by this
        // call. For example, if out held 2 and the parent adds 1, only index 2 is checked. A
        // MediaCodecVideoRenderer already present is never touched.
        val startIndex = out.size
        super.buildVideoRenderers(
            context, extensionRendererMode, mediaCodecSelector,
            enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out
        )

        // Find the MediaCodecVideoRenderer that was just added and replace it
        val mediaCodecIndex = (startIndex until out.size).firstOrNull { out[it] is MediaCodecVideoRenderer }
        // When the parent added no such renderer, out stays exactly as the parent built it.
        if (mediaCodecIndex != null) {
            // Build a replacement with the same parameters
            val builder = MediaCodecVideoRenderer.Builder(context)
                .setCodecAdapterFactory(getCodecAdapterFactory())
                .setMediaCodecSelector(mediaCodecSelector)
                .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
                .setEnableDecoderFallback(enableDecoderFallback)
                .setEventHandler(eventHandler)
                .setEventListener(eventListener)
                .setMaxDroppedFramesToNotify(50)

            // Replacing at the same index keeps the renderer order. The dropped-frame notify
            // threshold is fixed at 50 here instead of coming from the parent's renderer.
            out[mediaCodecIndex] = WorkaroundVideoRenderer(builder)
        }
    }
}
