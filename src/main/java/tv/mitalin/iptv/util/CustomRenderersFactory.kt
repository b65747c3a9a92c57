/*
 * Sets up a renderers factory for audio and subtitles and picks the video renderer from three
 * playback settings. The constructor passes the audio and subtitle options to
 * AudioSubtitleRenderersFactory, and init sets the extension mode, decoder fallback and the given
 * codec selector. When buildVideoRenderers is called, it adds the default video renderers unless
 * software decoding, tunneling or low latency is wanted. In those cases it adds a single
 * DolbyVisionVideoRenderer instead, built with those three settings.
 */
package tv.mitalin.iptv.util

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import app.subtitle.AssSession
import java.util.ArrayList

@UnstableApi
class CustomRenderersFactory(
    context: Context,
    private val preferSoftwareDecode: Boolean,
    private val tunnelingMode: String,
    private val lowLatency: Boolean,
    extensionRendererMode: Int,
    mediaCodecSelector: DecoderFilteringSelector,
    preferFfmpegPcm: Boolean,
    subtitleDecoderLoader: AssSession?,
    decodePcm: Boolean,
    enableExtraProcessor: Boolean,
    playbackSpeed: Float,
    gainDb: Int
) : AudioSubtitleRenderersFactory(
    context,
    preferFfmpegPcm,
    subtitleDecoderLoader,
    decodePcm,
    enableExtraProcessor,
    playbackSpeed,
    gainDb
) {
    /**
     * Decoder fallback is enabled for every instance, whatever the constructor arguments are.
     */
    init {
        setExtensionRendererMode(extensionRendererMode)
        setEnableDecoderFallback(true)
        setMediaCodecSelector(mediaCodecSelector)
    }

    public override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>
    ) {
        val preferSoftware = preferSoftwareDecode
        // Any tunnelingMode other than the exact string off counts as tunneling, including an
        // empty or unknown value.
        val useTunneling = tunnelingMode != "off"
        if (!preferSoftware && !useTunneling && !lowLatency) {
            super.buildVideoRenderers(
                context,
                extensionRendererMode,
                mediaCodecSelector,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                allowedVideoJoiningTimeMs,
                out
            )
            // Returning here keeps the custom renderer out of the list, so only the default
            // renderers are added.
            return
        }
        // Software decoding, tunneling or low latency need the custom video renderer
        out.add(
            DolbyVisionVideoRenderer(
                context,
                mediaCodecSelector,
                allowedVideoJoiningTimeMs,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                preferSoftwareDecode,
                tunnelingMode,
                lowLatency
            )
        )
    }
}
