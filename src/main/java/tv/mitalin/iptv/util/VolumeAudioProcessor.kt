/*
 * Boosts 16-bit or float PCM by a gain that ramps frame by frame toward targetGain, then
 * soft-clips each sample. applyGainToAll turns a dB level into a linear gain and sets it on every
 * live processor in listeners; currentGain carries the ramp position across buffers, and flush or
 * reset jump it straight to the target.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.roundToInt

@UnstableApi
class VolumeAudioProcessor : BaseAudioProcessor() {
    @Volatile
    var targetGain: Float = DEFAULT_GAIN

    @Volatile
    var stepIndex: Int = 0

    var currentGain: Float = DEFAULT_GAIN

    /**
     * Returning NOT_SET leaves the processor inactive, so other encodings or a bad channel count
     * bypass it.
     */
    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        if (inputAudioFormat.channelCount <= 0) return AudioFormat.NOT_SET
        return when (inputAudioFormat.encoding) {
            C.ENCODING_PCM_16BIT, C.ENCODING_PCM_FLOAT -> inputAudioFormat
            else -> AudioFormat.NOT_SET
        }
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val bytesRemaining = inputBuffer.remaining()
        if (bytesRemaining <= 0) return

        val desiredGain = targetGain
        // Copies input unchanged only when stepIndex is 0 and the gain has settled at unity; while
        // ramping back down from a boost, the gain path still runs.
        if (stepIndex == 0 && abs(currentGain - DEFAULT_GAIN) < EPSILON) {
            currentGain = DEFAULT_GAIN
            replaceOutputBuffer(bytesRemaining).apply {
                put(inputBuffer)
                flip()
            }
            return
        }

        val channelCount = inputAudioFormat.channelCount.coerceAtLeast(1)
        val isFloatPcm = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        val bytesPerValue = if (isFloatPcm) Float.SIZE_BYTES else Short.SIZE_BYTES
        val bytesPerFrame = channelCount * bytesPerValue
        // Bytes of a trailing partial frame are not read and stay in inputBuffer.
        val framesToProcess = bytesRemaining / bytesPerFrame
        if (framesToProcess <= 0) return

        val sampleRate = inputAudioFormat.sampleRate.coerceAtLeast(8_000)
        val rampSeconds = 0.02f
        // Smoothing factor that moves the gain a fraction of the way to the target per frame.
        val step = (1f / (sampleRate * rampSeconds)).coerceIn(0.00001f, 0.05f)

        val outputByteCount = framesToProcess * bytesPerFrame
        val outputBuffer = replaceOutputBuffer(outputByteCount)

        var gainValue = currentGain
        if (isFloatPcm) {
            repeat(framesToProcess) {
                gainValue = when {
                    // Each frame closes a fraction step of the gap and snaps once within EPSILON;
                    // from 1 toward 2 at 48000 Hz, about 37% of the gap is left after 960 frames
                    // (20 ms).
                    abs(desiredGain - gainValue) <= EPSILON -> desiredGain
                    else -> (desiredGain - gainValue) * step + gainValue
                }
                repeat(channelCount) {
                    val sample = inputBuffer.float * gainValue
                    val finalSample = softClip(sample)
                    outputBuffer.putFloat(finalSample)
                }
            }
        } else {
            repeat(framesToProcess) {
                gainValue = when {
                    abs(desiredGain - gainValue) <= EPSILON -> desiredGain
                    else -> (desiredGain - gainValue) * step + gainValue
                }
                repeat(channelCount) {
                    val rawShort = inputBuffer.short
                    // Scaled in by 32768 and back out by 32767, so full-scale input round-trips
                    // inside the short range.
                    val rawFloat = rawShort / 32768f
                    val amplified = rawFloat * gainValue
                    val clipped = softClip(amplified)
                    val finalShort = (clipped * Short.MAX_VALUE)
                        .roundToInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        .toShort()
                    outputBuffer.putShort(finalShort)
                }
            }
        }

        // Saved so the next buffer continues the ramp instead of restarting it.
        currentGain = gainValue
        outputBuffer.flip()
    }

    /**
     * Jumps to the target without a ramp.
     */
    override fun onFlush() {
        // Keep alignment with the latest requested level.
        currentGain = targetGain
    }

    override fun onReset() {
        currentGain = targetGain
    }

    companion object {
        private const val DEFAULT_GAIN = 1f
        private const val EPSILON = 0.0001f

        val presetLevels = listOf(0, 3, 6, 9, 12)
        /** The live processors, so a new boost level reaches playback at once. */
        val listeners = CopyOnWriteArrayList<java.lang.ref.WeakReference<VolumeAudioProcessor>>()
        @Volatile
        var instanceCount: Int = 0

        /**
         * Leaves samples up to 0.9 of full scale as they are and bends louder ones smoothly
         * towards 1, so a boost never clips hard.
         */
        private fun softClip(sample: Float): Float {
            val level = abs(sample)
            if (level <= 0.9f) return sample
            // Example: a level of 1.2 becomes 0.9 + 0.1 * tanh(3), about 0.9995.
            val bent = 0.9f + 0.1f * kotlin.math.tanh((level - 0.9f) / 0.1f)
            return if (sample < 0f) -bent else bent
        }

        /** Sets every live processor to [gainDb] (0 is unity; 6 dB is about 2x). */
        fun applyGainToAll(gainDb: Int) {
            // 6 dB gives about 1.995 and 12 dB about 3.98; negative values also give unity, but
            // their non-zero stepIndex keeps samples on the ramp and soft-clip path.
            val gain = if (gainDb <= 0) DEFAULT_GAIN else Math.pow(10.0, gainDb / 20.0).toFloat()
            for (ref in listeners) {
                // Cleared references are skipped but left in the list.
                val processor = ref.get() ?: continue
                processor.stepIndex = gainDb
                processor.targetGain = gain
            }
        }
    }
}
