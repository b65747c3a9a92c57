package tv.mitalin.iptv.util

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import kotlin.math.abs

/**
 * Wraps the audio sink to shift the reported position back by the audio delay held in
 * [AudioSubtitleRenderersFactory.audioDelayMs].
 *
 * While playback speed differs from 1.0, only raw PCM is accepted and offload is
 * disabled.
 */
class SpeedAdjustingAudioSink(sink: AudioSink) : ForwardingAudioSink(sink) {

    /** Tracked from setPlaybackParameters calls; 1 until the first call. */
    @JvmField
    @Volatile
    var playbackSpeed: Float = 1f

    /**
     * The 0.01 tolerance treats speeds such as 1.005 as normal. Before the first
     * setPlaybackParameters call the speed is 1, so this is false then.
     */
    val isSpeedAdjusted: Boolean
        get() = abs(playbackSpeed - 1.0f) > 0.01f

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        playbackSpeed = playbackParameters.speed
        super.setPlaybackParameters(playbackParameters)
    }

    /**
     * CURRENT_POSITION_NOT_SET is passed through untouched, so the offset is never subtracted from
     * the sentinel.
     */
    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        val position = super.getCurrentPositionUs(sourceEnded)
        if (position == AudioSink.CURRENT_POSITION_NOT_SET) {
            return position
        }

        // Subtract the audio delay (in ms) from AudioSubtitleRenderersFactory, clamped at zero.
        val audioDelayUs = AudioSubtitleRenderersFactory.audioDelayMs * 1000L
        if (audioDelayUs == 0L) {
            return position
        }
        return (position - audioDelayUs).coerceAtLeast(0L)
    }

    // While speed is adjusted, only raw PCM is accepted and offload is disabled.

    override fun supportsFormat(format: Format): Boolean {
        // supportsFormat and getFormatSupport must apply the same rule, or the sink would accept a
        // format it reports as unsupported.
        if (isSpeedAdjusted && format.sampleMimeType != MimeTypes.AUDIO_RAW) {
            return false
        }
        return super.supportsFormat(format)
    }

    override fun getFormatSupport(format: Format): Int {
        if (isSpeedAdjusted && format.sampleMimeType != MimeTypes.AUDIO_RAW) {
            return AudioSink.SINK_FORMAT_UNSUPPORTED
        }
        return super.getFormatSupport(format)
    }

    override fun getFormatOffloadSupport(format: Format): AudioOffloadSupport {
        if (isSpeedAdjusted) {
            return AudioOffloadSupport.DEFAULT_UNSUPPORTED
        }
        return super.getFormatOffloadSupport(format)
    }
}
