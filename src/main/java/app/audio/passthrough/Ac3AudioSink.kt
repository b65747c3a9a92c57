/*
 * Converts 16-bit PCM audio into AC-3 before passing it to a wrapped DefaultAudioSink, which is
 * configured for AC-3 rather than PCM. configure opens a native encoder handle and sets up the
 * wrapped sink. handleBuffer encodes each input buffer into one pending direct buffer and offers
 * it to the sink, retrying on later calls while the sink is full. After the first buffer, output
 * timestamps come from a running count of frames, not from the input timestamps. flush,
 * handleDiscontinuity and reset all release the encoder and clear the shared timing and pending
 * state.
 */
package app.audio.passthrough

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioSink.SINK_FORMAT_SUPPORTED_DIRECTLY
import androidx.media3.exoplayer.audio.AudioSink.SINK_FORMAT_UNSUPPORTED
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import java.nio.ByteBuffer
import tv.mitalin.iptv.util.audio.Ac3Encoder

@OptIn(UnstableApi::class)
class Ac3AudioSink(
    private val sink: DefaultAudioSink,
) : ForwardingAudioSink(sink) {

    /**
     * 0 means no encoder is open; releaseEncoder closes the handle and sets it back to 0.
     */
    private var encoderHandle = 0L
    private var inputFormat: Format? = null
    private var startTimeUs = C.TIME_UNSET
    /**
     * Timestamp of the next encoded output: taken from the first input buffer, then advanced 32 ms
     * per encoded frame.
     */
    private var positionUs = C.TIME_UNSET
    private var pendingBuffer: ByteBuffer? = null
    private var pendingFrameCount = 0
    /**
     * True when an input buffer was encoded and marked consumed but its output was not yet
     * accepted, so the retry of that same input must not encode it again.
     */
    private var bufferPending = false
    private var endSent = false

    override fun supportsFormat(format: Format): Boolean = getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED

    @Suppress("DEPRECATION")
    override fun getFormatSupport(format: Format): Int =
        if (format.sampleMimeType == MimeTypes.AUDIO_RAW &&
            format.pcmEncoding == C.ENCODING_PCM_16BIT &&
            format.channelCount in 1..8
        ) SINK_FORMAT_SUPPORTED_DIRECTLY else SINK_FORMAT_UNSUPPORTED

    override fun getFormatOffloadSupport(format: Format): AudioOffloadSupport =
        AudioOffloadSupport.DEFAULT_UNSUPPORTED

    override fun configure(format: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        releaseEncoder()
        inputFormat = format
        encoderHandle = Ac3Encoder.INSTANCE.create(format.sampleRate, format.channelCount)
        // The wrapped sink always gets AC-3 at 48 kHz whatever the input rate; more than two input
        // channels become six, so 8-channel input gives 6 and stereo stays 2.
        sink.configure(
            Format.Builder()
                .setSampleMimeType(MimeTypes.AUDIO_AC3)
                .setSampleRate(48_000)
                .setChannelCount(if (format.channelCount > 2) 6 else format.channelCount)
                .build(),
            specifiedBufferSize,
            null,
        )
    }

    override fun handleBuffer(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        encodedAccessUnitCount: Int,
    ): Boolean {
        // Earlier output must reach the sink first; returning false makes the caller offer this
        // same buffer again.
        if (!drainPendingBuffer()) return false
        // This input was encoded on a previous call that returned false; now that its output is
        // drained it is reported consumed without a second encode.
        if (bufferPending) {
            bufferPending = false
            return true
        }
        if (positionUs == C.TIME_UNSET) positionUs = presentationTimeUs

        queueEncoded(
            Ac3Encoder.INSTANCE.encode(
                encoderHandle,
                buffer,
                buffer.position(),
                buffer.remaining(),
                false,
            ),
        )
        // The encoder received every remaining byte, so the whole input is marked consumed.
        buffer.position(buffer.limit())
        if (!drainPendingBuffer()) {
            bufferPending = true
            return false
        }
        return true
    }

    override fun playToEndOfStream() {
        // Pending output is drained first, then the encoder is flushed once, with endSent guarding
        // against repeats across retries. The wrapped sink hears of the end only after that final
        // output is accepted; otherwise the next call resumes from here.
        if (!drainPendingBuffer()) return
        if (!endSent && encoderHandle != 0L) {
            endSent = true
            queueEncoded(Ac3Encoder.INSTANCE.encode(encoderHandle, null, 0, 0, true))
        }
        if (drainPendingBuffer()) sink.playToEndOfStream()
    }

    /**
     * A queued but unaccepted buffer counts as pending data, so playback is not reported ended
     * while it waits.
     */
    override fun isEnded(): Boolean = pendingBuffer == null && sink.isEnded
    override fun hasPendingData(): Boolean = pendingBuffer != null || sink.hasPendingData()

    override fun flush() {
        sink.flush()
        val format = inputFormat
        // The encoder is recreated from the stored format without a new configure; releaseEncoder
        // also drops pending output and unsets the timestamps, so the next buffer's time becomes
        // the new base.
        releaseEncoder()
        if (format != null) encoderHandle = Ac3Encoder.INSTANCE.create(format.sampleRate, format.channelCount)
    }

    override fun reset() {
        sink.reset()
        releaseEncoder()
        // With inputFormat cleared, no encoder exists until configure runs again.
        inputFormat = null
    }

    override fun handleDiscontinuity() {
        sink.handleDiscontinuity()
        val format = inputFormat
        releaseEncoder()
        if (format != null) encoderHandle = Ac3Encoder.INSTANCE.create(format.sampleRate, format.channelCount)
    }

    private fun queueEncoded(bytes: ByteArray) {
        // Empty encoder output queues nothing and leaves the timestamps unchanged.
        if (bytes.isEmpty()) return
        pendingBuffer = ByteBuffer.allocateDirect(bytes.size).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put(bytes)
            flip()
        }
        // Bytes per encoded frame; each frame advances the position by 32 ms.
        val bytesPerFrame = if ((inputFormat?.channelCount ?: 2) > 2) 2560 else 768
        // Example: 5120 bytes from 6-channel input are 2 frames, so startTimeUs takes the current
        // position and positionUs moves 64,000 µs ahead; any remainder smaller than a frame is
        // dropped by the integer division.
        pendingFrameCount = bytes.size / bytesPerFrame
        startTimeUs = positionUs
        positionUs += pendingFrameCount.toLong() * 32_000L
    }

    private fun drainPendingBuffer(): Boolean {
        val buffer = pendingBuffer ?: return true
        // The sink returns true only once it has taken the whole buffer; until then the same
        // buffer and start time are offered again.
        if (!sink.handleBuffer(buffer, startTimeUs, pendingFrameCount)) return false
        pendingBuffer = null
        return true
    }

    private fun releaseEncoder() {
        if (encoderHandle != 0L) Ac3Encoder.INSTANCE.close(encoderHandle)
        encoderHandle = 0L
        pendingBuffer = null
        startTimeUs = C.TIME_UNSET
        positionUs = C.TIME_UNSET
        bufferPending = false
        endSent = false
    }
}
