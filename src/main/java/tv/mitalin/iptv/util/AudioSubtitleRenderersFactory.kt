/*
 * Builds the player's audio renderers, audio sink and text renderers from settings fixed at
 * construction. When decodePcm is off and extension mode is on, an FFmpeg audio renderer (if its
 * class loads) goes ahead of the default renderers in two cases: PCM is not preferred, or playback
 * is off normal speed, or the route lacks DTS passthrough. The sink is a DefaultAudioSink with a
 * volume processor, plus a downmix processor if requested. It is then wrapped in an AC-3, raw-only
 * or no converter, and always in a speed-adjusting sink. Each new volume processor joins a shared
 * weak list, and the companion holds the route checks, the reference formats and a shared volatile
 * audio delay.
 */
package tv.mitalin.iptv.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.AudioAttributes
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import app.audio.passthrough.Ac3AudioSink
import app.subtitle.AssRenderer
import app.subtitle.AssSession
import app.kotlin.AppHelpers
import java.lang.ref.WeakReference
import kotlin.math.pow

/**
 * Every setting is a read-only constructor value, so a different speed, gain or output mode needs
 * a new factory.
 */
open class AudioSubtitleRenderersFactory(
    context: Context,
    val preferPcm: Boolean,
    val subtitleDecoder: AssSession?,
    val decodePcm: Boolean,
    val enableExtraProcessor: Boolean,
    val playbackSpeed: Float,
    val gainDb: Int,
) : DefaultRenderersFactory(context) {

    /**
     * Any FFmpeg renderer is added to out before super appends the default renderers, so it sits
     * earlier in the list.
     */
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>
    ) {
        // Example: decodePcm false, mode ON, preferPcm true, speed 1.5 skips this branch because
        // preferPcm is true. The next branch matches because abs(1.5 - 1) = 0.5 exceeds 0.01.
        if (!decodePcm && extensionRendererMode == DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON && !preferPcm) {
            Log.i("MitalinAudio", "FFmpeg software decoding enabled for surround/Atmos PCM output")
            ffmpegAudioRenderer(eventHandler, eventListener, audioSink)?.let { out.add(RendererForwarder(it)) }
        } else if (!decodePcm && extensionRendererMode == DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON && (
            !(Math.abs(playbackSpeed - 1f) <= 0.01f) ||
                !(routeSupports(context, dtsFormat) ||
                    routeSupports(context, dtsHdFormat)))
        ) {
            // Reached when playbackSpeed is more than 0.01 away from 1 (or NaN), or the audio route
            // takes neither DTS nor DTS-HD.
            Log.i("MitalinAudio", "DTS software decoding enabled for PCM output")
            // ffmpegAudioRenderer returns null when the class or constructor is unavailable, and
            // then nothing extra is added.
            ffmpegAudioRenderer(eventHandler, eventListener, audioSink)?.let { out.add(DelegatingRenderer(it)) }
        }
        // Runs on every path, so the default audio renderers are always present after any FFmpeg
        // one.
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out
        )
    }

    /**
     * Called for each sink build; every call creates and registers a fresh volume processor.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink {
        // Initialize the processor with our stored settings
        val volumeProcessor = VolumeAudioProcessor()
        // nearestAllowedValue maps the configured gainDb to the step used below.
        volumeProcessor.stepIndex = AppHelpers.nearestAllowedValue(gainDb)
        // Steps of 0 or below give unity gain, so they never attenuate; otherwise the gain is
        // 10^(step/20). For example, step 6 gives about 1.995 and step 20 gives 10.
        volumeProcessor.targetGain = if (volumeProcessor.stepIndex <= 0) 1f else 10.0.pow(volumeProcessor.stepIndex / 20.0).toFloat()
        // Current and target gain start equal.
        volumeProcessor.currentGain = volumeProcessor.targetGain
        // Clean up stale entries
        val stale = VolumeAudioProcessor.listeners.filter { it.get() == null }
        if (stale.isNotEmpty()) {
            VolumeAudioProcessor.listeners.removeAll(stale.toSet())
        }
        // Held by WeakReference, so the list does not keep a released processor alive; the filter
        // above drops entries whose processor was already collected.
        VolumeAudioProcessor.listeners.add(WeakReference(volumeProcessor))

        // Processors run in array order, so the volume is applied after the downmix.
        val audioProcessors = if (enableExtraProcessor) {
            val downmixAudioProcessor = DownmixAudioProcessor()
            downmixAudioProcessor.enabled = true
            arrayOf(downmixAudioProcessor, volumeProcessor)
        } else {
            arrayOf(volumeProcessor)
        }
        
        // The builder gets false here whatever enableAudioTrackPlaybackParams was passed in; speed
        // is handed to the outer wrapper instead.
        val defaultAudioSink = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(false)
            .setAudioProcessors(audioProcessors)
            .build()
        // Branch order matters: decodePcm goes to AC-3 when the route takes ac3Format, otherwise to
        // raw PCM. Without decodePcm, preferPcm picks the plain sink.
        val passthroughAudioSink: AudioSink = if (decodePcm && routeSupports(context, ac3Format)) {
            Log.i("MitalinAudio", "Audio output: software conversion to AC-3")
            Ac3AudioSink(defaultAudioSink)
        } else if (decodePcm) {
            Log.i("MitalinAudio", "Audio output: decoded PCM; route does not support AC-3")
            RawOnlyAudioSink(defaultAudioSink)
        } else if (!preferPcm) {
            RawOnlyAudioSink(defaultAudioSink)
        } else {
            defaultAudioSink
        }
        // Always wrap with the speed-adjusting sink
        val speedController = SpeedAdjustingAudioSink(passthroughAudioSink)
        // The speed is fixed when the sink is built, taken from the constructor value.
        speedController.playbackSpeed = playbackSpeed
        return speedController
    }

    /**
     * Without an AssSession, only the default text renderers are built. With one, super is
     * skipped, so AssRenderer and this TextRenderer are the only text renderers, in that order.
     */
    override fun buildTextRenderers(context: Context, output: TextOutput, outputLooper: Looper, extensionRendererMode: Int, out: ArrayList<Renderer>) {
        val decoder = subtitleDecoder
        if (decoder == null) {
            super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out)
            return
        }
        out.add(AssRenderer(decoder))
        val tr = TextRenderer(output, outputLooper)
        // Lets this TextRenderer decode subtitle samples itself rather than requiring cues already
        // parsed during extraction.
        tr.experimentalSetLegacyDecodingEnabled(true)
        out.add(tr)
    }

    companion object {
        @JvmField
        @Volatile
        var audioDelayMs: Int = 0

        /** True when the current audio route plays [format] as passthrough. */
        fun routeSupports(context: Context, format: Format): Boolean =
            AudioCapabilities.getCapabilities(context, AudioAttributes.DEFAULT, null)
                .isPassthroughPlaybackSupported(format, AudioAttributes.DEFAULT)

        /**
         * The FFmpeg audio renderer of media3's FFmpeg extension, loaded by name the way
         * DefaultRenderersFactory loads extension renderers; null when the extension is not in the
         * build.
         */
        fun ffmpegAudioRenderer(handler: Handler, listener: AudioRendererEventListener, sink: AudioSink): Renderer? =
            runCatching {
                // runCatching turns a missing class, a missing constructor or any exception thrown
                // by the constructor into null.
                Class.forName("androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer")
                    .getConstructor(Handler::class.java, AudioRendererEventListener::class.java, AudioSink::class.java)
                    .newInstance(handler, listener, sink) as Renderer
            }.getOrNull()

        /**
         * 6-channel 48 kHz reference formats passed to routeSupports checks.
         */
        @JvmField
        val ac3Format: Format = Format.Builder()
            .setSampleMimeType(MimeTypes.AUDIO_AC3)
            .setSampleRate(48000)
            .setChannelCount(6)
            .build()

        /**
         * dtsFormat and dtsHdFormat are checked together in buildAudioRenderers: if the route
         * accepts either at speed 1, that branch adds no FFmpeg renderer.
         */
        @JvmField
        val dtsFormat: Format = Format.Builder()
            .setSampleMimeType(MimeTypes.AUDIO_DTS)
            .setSampleRate(48000)
            .setChannelCount(6)
            .build()

        @JvmField
        val dtsHdFormat: Format = Format.Builder()
            .setSampleMimeType(MimeTypes.AUDIO_DTS_HD)
            .setSampleRate(48000)
            .setChannelCount(6)
            .build()
    }
}
