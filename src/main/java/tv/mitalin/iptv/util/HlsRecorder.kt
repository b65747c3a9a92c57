/*
 * Records an HLS media playlist one segment per call, turning each segment into decoded sample
 * batches. Each call picks the first segment whose sequence is after the last one taken, reloading
 * the playlist when none is queued and the reload timer allows it. A gap in sequence numbers is
 * treated as an error. The segment and any initialization section are downloaded and decrypted
 * through AppHelpers, and the container is chosen from the init data or the first bytes of the
 * segment. A Media3 extractor then runs over the bytes in memory. Progress is kept across calls in
 * lastSegmentNumber, positionUs, the reload deadline and the cached init bytes.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.metadata.id3.Id3Decoder
import androidx.media3.extractor.metadata.id3.PrivFrame
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.ts.AdtsExtractor
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import app.kotlin.AppHelpers
import okhttp3.OkHttpClient
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer

/**
 * This cap applies to the init bytes and the segment bytes joined together, before extraction.
 */
private const val MAX_SEGMENT_BYTES = 64 * 1024 * 1024

class HlsRecorder(
    val client: OkHttpClient,
    var media: MediaTarget,
    val agent: String,
    val audioOnly: Boolean,
    val ptsOffset: Long?
) {
    var firstStartUs: Long? = null
    /**
     * Running sum of the durations of the segments taken so far. It is the start time used when a
     * segment has no program date-time or there is no ptsOffset.
     */
    var positionUs = 0L
    var finished = false
    var nextReloadMs = 0L
    var lastInitKey: String? = null
    var initData: ByteArray? = null
    /**
     * -1 means no segment has been taken yet, so the first segment read may have any sequence
     * number.
     */
    var lastSegmentNumber = -1L
    val sampleTracks = linkedMapOf<Int, SampleCollectingTrackOutput>()

    /**
     * Returns null while the playlist is still live. For an ended playlist with a date-time and an
     * offset, the end time is the last segment's date-time minus the offset plus its duration:
     * 10_000_000 − 4_000_000 + 6_000_000 = 12_000_000 µs. Otherwise it is positionUs plus the
     * durations of the segments not yet taken.
     */
    fun currentTimeUs(): Long? {
        val playlist = media.playlist
        if (!playlist.ended) return null
        val lastSegment = playlist.segments.lastOrNull() ?: return firstStartUs
        val durationUs = (lastSegment.durationSeconds * 1_000_000.0).toLong()
        val programDateTimeUs = lastSegment.programDateTimeUs
        return if (ptsOffset != null && programDateTimeUs != null) {
            programDateTimeUs - ptsOffset + durationUs
        } else {
            val queuedUs = playlist.segments
                .filter { segment -> segment.sequence > lastSegmentNumber }
                .sumOf { segment -> (segment.durationSeconds * 1_000_000.0).toLong() }
            positionUs + queuedUs
        }
    }

    fun readNextSegment(): SampleBatch? {
        var segment = media.playlist.segments.firstOrNull { candidate ->
            candidate.sequence > lastSegmentNumber
        }
        if (segment == null) {
            if (media.playlist.ended) {
                finished = true
                return null
            }
            // While the reload deadline has not passed, the call returns null without fetching, so
            // the caller polls again later.
            if (System.nanoTime() / 1_000_000 < nextReloadMs) return null
            media = AppHelpers.fetchPlaylist(client, media.url, agent)
            if (media.playlist.isMaster) {
                throw IOException("HLS media changed to a master playlist")
            }
            // The next reload waits half the target duration, with at least a 1 s target: a 6 s
            // target gives 3000 ms, and a 0 s target gives 500 ms.
            nextReloadMs = System.nanoTime() / 1_000_000 +
                media.playlist.targetDurationSeconds.coerceAtLeast(1) * 500
            segment = media.playlist.segments.firstOrNull { candidate ->
                candidate.sequence > lastSegmentNumber
            } ?: return null
        }
        val loadedSegment = segment
        val sequence = loadedSegment.sequence
        // Segments must be consecutive once recording has started. A reload that dropped sequence
        // 41 after 40 was taken makes the next segment 42, and that throws.
        if (lastSegmentNumber >= 0L && sequence != lastSegmentNumber + 1L) {
            throw IOException("HLS recording missed a segment")
        }
        val durationUs = (loadedSegment.durationSeconds * 1_000_000.0).toLong()
        val segmentStartUs = if (ptsOffset != null && loadedSegment.programDateTimeUs != null) {
            loadedSegment.programDateTimeUs - ptsOffset
        } else {
            positionUs
        }
        // The counters advance before the skip check, so the recursive call moves on to the next
        // segment rather than returning to this one.
        lastSegmentNumber = sequence
        positionUs += durationUs
        // A segment that ends at or before time zero is skipped: a start of −8_000_000 µs with a
        // 6_000_000 µs duration ends at −2_000_000 µs.
        if (segmentStartUs + durationUs <= 0L) {
            return readNextSegment()
        }

        val initSection = loadedSegment.init
        val encapsulatedInit = if (initSection != null) {
            val initUri = URI(media.url).resolve(initSection.uri).toString()
            // The key covers the URI, byte range, key URI, IV and discontinuity flag, so changing
            // any of them downloads the init section again.
            val cacheKey = buildString {
                append(initUri).append('|')
                append(initSection.range).append('|')
                append(initSection.key?.uri).append('|')
                append(initSection.key?.iv?.contentToString()).append('|')
                append(loadedSegment.discontinuity)
            }
            if (cacheKey != lastInitKey) {
                val rawInit = AppHelpers.downloadSegment(
                    client,
                    URI(media.url).resolve(initSection.uri).toString(),
                    agent,
                    initSection.range
                )
                initData = AppHelpers.decryptSegment(
                    client,
                    media.url,
                    agent,
                    initSection.key,
                    rawInit,
                    sequence,
                    sampleTracks,
                    initialization = true
                )
                lastInitKey = cacheKey
            }
            true
        } else {
            false
        }
        // When a segment has no init section, the cache is dropped so that a later init section is
        // always fetched afresh.
        if (!encapsulatedInit) {
            initData = null
            lastInitKey = null
        }

        val rawSegment = AppHelpers.downloadSegment(
            client,
            URI(media.url).resolve(loadedSegment.uri).toString(),
            agent,
            loadedSegment.range
        )
        val segmentData = AppHelpers.decryptSegment(
            client,
            media.url,
            agent,
            loadedSegment.key,
            rawSegment,
            sequence,
            sampleTracks,
            initialization = false
        )
        // When init bytes exist, they are put before the segment so the extractor sees the
        // container header first.
        val source = initData?.let { initialization -> initialization + segmentData } ?: segmentData
        if (source.size > MAX_SEGMENT_BYTES) {
            throw IOException("Recording segment exceeds memory limit")
        }

        val extractor: Extractor
        var seekRequired = false
        when {
            // An empty decrypted init selects the plain MP4 extractor. Non-empty init selects the
            // fragmented MP4 extractor, with edit lists ignored.
            initData?.isEmpty() == true -> {
                seekRequired = true
                extractor = Mp4Extractor()
            }
            initData != null -> {
                seekRequired = true
                extractor = FragmentedMp4Extractor(FragmentedMp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)
            }
            // A first byte of 0x47 and more than 188 bytes (one TS packet) mark a transport
            // stream, with timestamps left unadjusted.
            segmentData.size > 188 && segmentData[0] == 0x47.toByte() -> {
                seekRequired = true
                extractor = TsExtractor(
                    TsExtractor.MODE_HLS,
                    TimestampAdjuster(TimestampAdjuster.MODE_NO_OFFSET),
                    DefaultTsPayloadReaderFactory()
                )
            }
            audioOnly -> {
                val audioExtractor = AdtsExtractor()
                // Packed audio carries its start timestamp in an ID3 PRIV frame.
                val segmentStart = if (segmentData.size >= 10 &&
                    String(segmentData, 0, 3, Charsets.US_ASCII) == "ID3"
                ) {
                    Id3Decoder().decode(segmentData, segmentData.size)
                        ?.let { metadata ->
                            (0 until metadata.length()).firstNotNullOfOrNull { index ->
                                val entry = metadata.get(index)
                                if (entry is PrivFrame &&
                                    entry.owner == "com.apple.streaming.transportStreamTimestamp" &&
                                    entry.privateData.size >= 8
                                ) {
                                    TimestampAdjuster.ptsToUs(
                                        ByteBuffer.wrap(entry.privateData).long and 0x1FFFFFFFFL
                                    )
                                } else {
                                    null
                                }
                            }
                        }
                } else {
                    null
                }
                if (segmentStart != null) {
                    seekRequired = true
                }
                // The decoded start time, or 0 when none is found, is handed to the extractor as
                // its seek time before reading.
                audioExtractor.seek(0L, segmentStart ?: 0L)
                extractor = audioExtractor
            }
            else -> throw IOException("Unsupported HLS recording container")
        }

        val segmentTracks = linkedMapOf<Int, SampleCollectingTrackOutput>()
        extractor.init(CollectingExtractorOutput(segmentTracks))
        var position = 0
        // Reads from the in-memory bytes at the shared position and reports end of input once
        // every byte has been read.
        val dataReader = DataReader { buffer, offset, length ->
            if (position >= source.size) {
                C.RESULT_END_OF_INPUT
            } else {
                val count = minOf(length, source.size - position)
                System.arraycopy(source, position, buffer, offset, count)
                position += count
                count
            }
        }
        var input = DefaultExtractorInput(dataReader, 0L, source.size.toLong())
        val seekPosition = PositionHolder()
        try {
            while (true) {
                val result = extractor.read(input, seekPosition)
                if (result == Extractor.RESULT_END_OF_INPUT) break
                // A seek moves the shared read position and builds a new input that starts at the
                // target offset. Targets outside 0..size throw.
                if (result == Extractor.RESULT_SEEK) {
                    val seekTarget = seekPosition.position
                    if (seekTarget < 0L || seekTarget > source.size.toLong()) {
                        throw IOException("Invalid recording extractor seek")
                    }
                    position = seekTarget.toInt()
                    input = DefaultExtractorInput(
                        dataReader,
                        seekPosition.position,
                        source.size.toLong()
                    )
                }
            }
        } finally {
            // The extractor is released even when reading or a seek throws.
            extractor.release()
        }

        // Only audio and video tracks are kept, and video is dropped in audio-only mode.
        // distinctBy keeps the first track of each type in the order the extractor registered
        // them.
        val collectedTracks = segmentTracks.values
            .filter { track -> track.trackType == C.TRACK_TYPE_AUDIO || track.trackType == C.TRACK_TYPE_VIDEO }
            .filterTo(mutableListOf()) { track -> !audioOnly || track.trackType == C.TRACK_TYPE_AUDIO }
            .distinctBy { track -> track.trackType }
        // Each kept track must have reported a format, and any DRM init data in a format rejects
        // the segment.
        val formats = collectedTracks.associate { track ->
            track.trackType to (track.format
                ?: throw IOException("Missing recording track format"))
        }
        if (formats.values.any { format -> format.drmInitData != null }) {
            throw IOException("DRM-protected recording is unsupported")
        }
        val samples = collectedTracks.flatMap { track -> track.samples }
        // The formats and samples are copied into new collections, so the batch holds its own
        // containers, apart from the per-segment track map.
        return SampleBatch(
            this,
            loadedSegment,
            RecordingSamples(LinkedHashMap(formats), ArrayList(samples), seekRequired),
            segmentStartUs,
            durationUs
        )
    }
}
