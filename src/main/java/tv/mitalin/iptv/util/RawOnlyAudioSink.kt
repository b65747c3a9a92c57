/*
 * Wraps an audio sink so that it accepts only decoded PCM (AUDIO_RAW) and reports no offload
 * support. Raw formats are still checked by the wrapped sink.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

class RawOnlyAudioSink(sink: AudioSink) : ForwardingAudioSink(sink) {
    override fun supportsFormat(format: Format): Boolean {
        return format.sampleMimeType == MimeTypes.AUDIO_RAW && super.supportsFormat(format)
    }

    override fun getFormatSupport(format: Format): Int {
        return if (format.sampleMimeType == MimeTypes.AUDIO_RAW) {
            super.getFormatSupport(format)
        } else {
            AudioSink.SINK_FORMAT_UNSUPPORTED
        }
    }

    /**
     * Offload is refused for every format, raw or not.
     */
    override fun getFormatOffloadSupport(format: Format): AudioOffloadSupport {
        return AudioOffloadSupport.DEFAULT_UNSUPPORTED
    }
}
