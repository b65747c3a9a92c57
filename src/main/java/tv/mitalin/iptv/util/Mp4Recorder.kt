/*
 * Writes extracted samples into a sequence of MP4 segments, with one muxer per segment.
 * startSegment opens a segment for a set of track formats, or keeps the current one when the
 * formats match. writeSamples orders a chunk's samples by time and feeds them to the muxer.
 * finishSegment closes the muxer, copies the temp file to the requested stream when one was used,
 * and reports the segment index and duration. startSegment must run before writeSamples, which
 * dereferences the muxer directly.
 */
package tv.mitalin.iptv.util

import android.media.MediaCodec
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.LinkedHashMap

internal class Mp4Recorder(
    private val outputFactory: Function1<Int, OutputStream>,
    private val onSegmentClosed: Function2<Int, Long, Unit>,
    private val directory: File
) {
    private var muxer: Mp4Muxer? = null
    private var segmentIndex = 0
    private var baseTimeUs = 0L
    private var lastSampleEndUs = 0L
    private var output: OutputStream? = null
    private var tempFile: File? = null
    private var hasWrittenSamples = false
    private var sourceFormats: Map<Int, Format> = emptyMap()
    private var trackIds: Map<Int, Int> = emptyMap()
    private var videoKeyframeSeen = false
    private var lastAudioUs = Long.MIN_VALUE

    fun startSegment(formats: LinkedHashMap<Int, Format>, startUs: Long) {
        val activeMuxer = muxer
        if (activeMuxer != null) {
            // The key sets differ, or a track's codec, size, channel count, sample rate or
            // initialization bytes differ: close this segment and start another. Otherwise keep
            // writing into the open one.
            if (sourceFormats.keys != formats.keys || sourceFormats.any { (trackType, old) ->
                    val new = formats.getValue(trackType)
                    old.sampleMimeType != new.sampleMimeType || old.width != new.width || old.height != new.height ||
                        old.channelCount != new.channelCount || old.sampleRate != new.sampleRate ||
                        old.initializationData.size != new.initializationData.size ||
                        old.initializationData.indices.any { index -> !old.initializationData[index].contentEquals(new.initializationData[index]) }
                }) finishSegment()
            else return
        }
        // Unsupported codecs are rejected before the segment counter moves or an output stream is
        // requested.
        formats.forEach { (trackType, format) ->
            val allowed = if (trackType == C.TRACK_TYPE_VIDEO) Mp4Muxer.SUPPORTED_VIDEO_SAMPLE_MIME_TYPES else Mp4Muxer.SUPPORTED_AUDIO_SAMPLE_MIME_TYPES
            if (format.sampleMimeType !in allowed) throw IOException("Recording codec is unsupported: ${format.sampleMimeType}")
        }
        segmentIndex += 1
        // A negative start is clamped to 0. lastSampleEndUs starts at the base, so an empty
        // segment has zero length.
        baseTimeUs = if (startUs < 0L) 0L else startUs; lastSampleEndUs = baseTimeUs; sourceFormats = formats
        val requested = outputFactory(segmentIndex)
        output = requested
        // Mux straight into a seekable file stream; otherwise mux into a temp file that is copied out on finish.
        val target = if (requested is FileOutputStream && runCatching { requested.channel.position(requested.channel.position()) }.isSuccess) requested else FileOutputStream(File.createTempFile("mitalin-recording-", ".mp4", directory).also { tempFile = it })
        this.muxer = Mp4Muxer.Builder(target).setSampleBatchingEnabled(false).build()
        // Track ids are keyed by track type, which is how writeSamples looks up each sample's id.
        trackIds = formats.mapValues { (_, format) -> this.muxer!!.addTrack(format) }
        // With no video track there is no keyframe to wait for, so audio is written from the first
        // sample.
        hasWrittenSamples = false; videoKeyframeSeen = C.TRACK_TYPE_VIDEO !in formats; lastAudioUs = Long.MIN_VALUE
    }

    fun finishSegment() {
        // Clearing the field first makes a repeated call return early.
        val activeMuxer = muxer ?: return
        muxer = null
        // Cleanup in the following block runs whether closing or copying failed, and then
        // getOrThrow rethrows that failure.
        runCatching {
            activeMuxer.close()
            tempFile?.let { file ->
                if (hasWrittenSamples) FileInputStream(file).use { input -> input.copyTo(output!!) }
                output?.close()
            }
            // Duration is measured from the segment base and is at least 1: base 10,000,000 with
            // last end 16,000,000 reports 6,000,000 µs.
            if (hasWrittenSamples) onSegmentClosed(segmentIndex, (lastSampleEndUs - baseTimeUs).coerceAtLeast(1L))
        }.also {
            runCatching { output?.close() }
            tempFile?.delete()
            tempFile = null
            output = null
        }.getOrThrow()
    }

    /**
     * Sample times are relative to chunkBaseUs; chunkEndUs uses the same timeline as the segment
     * base.
     */
    fun writeSamples(chunkBaseUs: Long, chunkEndUs: Long, samples: ArrayList<RecordingSample>) {
        val byType = linkedMapOf<Int, ArrayDeque<RecordingSample>>()
        samples.forEach { byType.getOrPut(it.type) { ArrayDeque() }.add(it) }
        // Interleave the tracks by always taking the earliest pending sample.
        while (true) {
            // When the earliest times are equal, the track type seen first in the chunk wins,
            // because the map keeps insertion order.
            val next = byType.values.filter { it.isNotEmpty() }.minByOrNull { it.first().timeUs } ?: break
            // For example, chunk base 12,000,000, sample 500,000 and segment base 10,000,000 give
            // 2,500,000 µs.
            val sample = next.removeFirst(); val timeUs = chunkBaseUs + sample.timeUs - baseTimeUs
            if (timeUs < 0L) continue
            // Video is dropped until the first keyframe, so a segment opens on a decodable frame.
            if (sample.type == C.TRACK_TYPE_VIDEO && !videoKeyframeSeen) { if (sample.flags and C.BUFFER_FLAG_KEY_FRAME == 0) continue; videoKeyframeSeen = true }
            // Audio is also held back until that keyframe. Audio whose time does not move past the
            // last written audio is skipped.
            if (!videoKeyframeSeen || sample.type == C.TRACK_TYPE_AUDIO && timeUs <= lastAudioUs) continue
            muxer!!.writeSampleData(trackIds.getValue(sample.type), ByteBuffer.wrap(sample.data), BufferInfo(timeUs, sample.data.size, if (sample.flags and C.BUFFER_FLAG_KEY_FRAME != 0) C.BUFFER_FLAG_KEY_FRAME else 0))
            if (sample.type == C.TRACK_TYPE_AUDIO) lastAudioUs = timeUs
            hasWrittenSamples = true
            // The segment end advances to the end of the chunk, not to the end of this sample.
            lastSampleEndUs = maxOf(lastSampleEndUs, chunkEndUs)
        }
    }
}
