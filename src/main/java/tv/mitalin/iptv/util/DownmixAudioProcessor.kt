/*
 * Downmixes 3 to 8 channel PCM audio to stereo within a media3 audio processor chain. onConfigure
 * accepts a format only while enabled is true and the input is 16-bit or float PCM with 3 to 8
 * channels. Otherwise it returns NOT_SET, which BaseAudioProcessor treats as inactive, so the
 * audio passes through unchanged. queueInput reads whole interleaved frames and mixes each one
 * into left and right with fixed gains. It then scales the mix by an output gain, soft clips it
 * and writes stereo in the input encoding.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import app.compat.StreamHelper
import java.nio.ByteBuffer
import kotlin.math.roundToInt

class DownmixAudioProcessor : BaseAudioProcessor() {
    /**
     * Only onConfigure reads this flag, so a change takes effect when the processor is next
     * configured.
     */
    @Volatile var enabled: Boolean = false

    public override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (!enabled) {
            return AudioProcessor.AudioFormat.NOT_SET
        }
        val channelCount = inputAudioFormat.channelCount
        // Mono and stereo are left alone, and no mix is defined for more than 8 channels.
        if (channelCount <= 2 || channelCount > 8) {
            return AudioProcessor.AudioFormat.NOT_SET
        }
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
            return AudioProcessor.AudioFormat.NOT_SET
        }
        // The sample rate and encoding stay the same; only the channel count drops to 2.
        return AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, 2, inputAudioFormat.encoding)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val channelCount = inputAudioFormat.channelCount
        // Any accepted encoding other than float is 16-bit, at two bytes per sample.
        val bytesPerSample = if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) 4 else 2
        val frameSize = bytesPerSample * channelCount
        val remaining = inputBuffer.remaining()
        // With less than one whole frame, nothing is read or output and the bytes stay in the
        // buffer.
        if (remaining < frameSize) {
            return
        }
        // Only whole frames are consumed. For 6-channel 16-bit input, frameSize is 12, so 100
        // bytes give 8 frames, 96 bytes read, 4 left over and 32 output bytes.
        val frameCount = remaining / frameSize
        val outBytes = frameCount * bytesPerSample * 2
        val output = replaceOutputBuffer(outBytes)

        val centerGain = 0.85f
        val surroundGain = 0.5f
        val backGain = 0.35f
        val rearGain = 0.45f
        val outputGain = 0.72f

        // Sample variables are named by channel index; layouts with fewer channels reuse the slots.
        if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) {
            for (i in 0 until frameCount) {
                var fl = 0f; var fr = 0f; var fc = 0f; var lfe = 0f
                var sl = 0f; var sr = 0f; var bl = 0f; var br = 0f
                // Samples arrive interleaved in channel order, and slots at or above channelCount
                // stay 0.
                for (c in 0 until channelCount) {
                    val sample = inputBuffer.float
                    when (c) {
                        0 -> fl = sample
                        1 -> fr = sample
                        2 -> fc = sample
                        3 -> lfe = sample
                        4 -> sl = sample
                        5 -> sr = sample
                        6 -> bl = sample
                        7 -> br = sample
                    }
                }
                var left: Float
                var right: Float
                when (channelCount) {
                    3 -> {
                        left = fl + centerGain * fc
                        right = fr + centerGain * fc
                    }
                    4 -> {
                        left = fl + surroundGain * fc
                        right = fr + surroundGain * lfe
                    }
                    5 -> {
                        left = surroundGain * lfe + centerGain * fc + fl
                        right = surroundGain * sl + centerGain * fc + fr
                    }
                    // For example, with fl 0.5, fc 0.2 and sl 0.4, left = 0.2 + 0.17 + 0.5 = 0.87,
                    // and the output gain takes it to about 0.626.
                    6 -> {
                        left = surroundGain * sl + centerGain * fc + fl
                        right = surroundGain * sr + centerGain * fc + fr
                    }
                    7 -> {
                        left = surroundGain * sr + (backGain * sl + centerGain * fc) + fl
                        right = surroundGain * bl + (backGain * sl + centerGain * fc) + fr
                    }
                    // Eight channels split slots 4 to 7 by parity: 4 and 6 go into left, 5 and 7
                    // into right, each at rearGain.
                    8 -> {
                        left = rearGain * (sl + bl) + centerGain * fc + fl
                        right = rearGain * (sr + br) + centerGain * fc + fr
                    }
                    else -> {
                        // Only channel counts that onConfigure does not accept reach this branch.
                        left = fl
                        right = fr
                    }
                }
                // Scaling comes before softClip. With 3 channels where fl and fc are both 1, left
                // is 1.85 before scaling and 1.332 after.
                left *= outputGain
                right *= outputGain
                output.putFloat(StreamHelper.softClip(left))
                output.putFloat(StreamHelper.softClip(right))
            }
        } else {
            // 16-bit samples are mapped to roughly -1 to 1, so the same gains and soft clip serve
            // both encodings.
            val scale = 1f / 32768f
            for (i in 0 until frameCount) {
                var fl = 0f; var fr = 0f; var fc = 0f; var lfe = 0f
                var sl = 0f; var sr = 0f; var bl = 0f; var br = 0f
                for (c in 0 until channelCount) {
                    val sample = inputBuffer.short.toFloat() * scale
                    when (c) {
                        0 -> fl = sample
                        1 -> fr = sample
                        2 -> fc = sample
                        3 -> lfe = sample
                        4 -> sl = sample
                        5 -> sr = sample
                        6 -> bl = sample
                        7 -> br = sample
                    }
                }
                var left: Float
                var right: Float
                when (channelCount) {
                    3 -> {
                        left = fl + centerGain * fc
                        right = fr + centerGain * fc
                    }
                    4 -> {
                        left = fl + surroundGain * fc
                        right = fr + surroundGain * lfe
                    }
                    5 -> {
                        left = surroundGain * lfe + centerGain * fc + fl
                        right = surroundGain * sl + centerGain * fc + fr
                    }
                    6 -> {
                        left = surroundGain * sl + centerGain * fc + fl
                        right = surroundGain * sr + centerGain * fc + fr
                    }
                    7 -> {
                        left = surroundGain * sr + (backGain * sl + centerGain * fc) + fl
                        right = surroundGain * bl + (backGain * sl + centerGain * fc) + fr
                    }
                    8 -> {
                        left = rearGain * (sl + bl) + centerGain * fc + fl
                        right = rearGain * (sr + br) + centerGain * fc + fr
                    }
                    else -> {
                        left = fl
                        right = fr
                    }
                }
                left *= outputGain
                right *= outputGain
                left = StreamHelper.softClip(left)
                right = StreamHelper.softClip(right)
                // Rounding and clamping keep an out-of-range value from wrapping in toShort; 0.5
                // becomes 16384.
                val outLeft = ((left * Short.MAX_VALUE).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())).toShort()
                val outRight = ((right * Short.MAX_VALUE).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())).toShort()
                output.putShort(outLeft)
                output.putShort(outRight)
            }
        }
        // Flip makes the filled output readable by the next stage; the input position has already
        // moved past every consumed frame.
        output.flip()
    }
}
