/*
 * Wraps a TsExtractor and adds format detection and caption error tolerance around it. sniff lets
 * the delegate try first, then peeks up to 32 KiB of input, rejecting playlists and other media
 * and accepting on a TS sync offset. That offset is kept in pendingSkip and skipped once at the
 * start of the next read. init wraps the output in a TrackRoutingExtractorOutput that shares the
 * optional timestamp adjuster. seek and release zero the skip, the caption failure count and the
 * adjuster's fields.
 */
package tv.mitalin.iptv.util

import android.net.Uri
import android.os.Build
import androidx.media3.common.C
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.ts.TsExtractor
import app.compat.StreamHelper
import java.io.EOFException
import java.io.IOException

/**
 * Media3 extractor wrapping a [TsExtractor]. While sniffing it looks for playlist
 * content and for the first TS sync position (skipped before the next read), and
 * when [useCache] is set it swallows a limited number of known caption parser
 * failures during reads.
 */
class TsExtractorWrapper(
    val delegate: TsExtractor,
    val uri: Uri?,
    val headers: Map<String, List<String>>?,
    val useCache: Boolean,
    val trackTiming: Boolean
) : Extractor {

    /** Number of bytes to skip before the next read, found while sniffing. */
    var pendingSkip: Int = 0
    /** Number of caption parser failures swallowed since the last init, seek or release. */
    var seiRetryCount: Int = 0
    /**
     * Created by init only when trackTiming is set and handed to the routing output, so seek and
     * release reset its fields in place instead of replacing it.
     */
    var timingState: ContinuousTimestampAdjuster? = null
    /**
     * Set when sniff finds playlist content by bytes, content type or path, in which case sniff
     * returns false; cleared at the start of every sniff.
     */
    var formatDetected: Boolean = false

    // ----- Extractor contract -----

    override fun getUnderlyingImplementation(): Extractor = delegate

    override fun init(output: ExtractorOutput) {
        seiRetryCount = 0
        // The CaptionFallbacks counters are shared, so they are changed only under its lock; a
        // null or blank uri leaves byUri unchanged.
        if (useCache) {
            synchronized(CaptionFallbacks.lock) {
                CaptionFallbacks.failureCount = 0
                val u = uri?.toString()?.takeIf { !it.isBlank() }
                if (u != null) {
                    CaptionFallbacks.byUri.remove(u)
                }
            }
        }
        timingState = if (trackTiming) ContinuousTimestampAdjuster() else null
        val timing = timingState
        // A null uri is passed as Uri.EMPTY; the boolean is true only on API level 34 and above.
        val routing = TrackRoutingExtractorOutput(
            output,
            Build.VERSION.SDK_INT >= 34,
            uri ?: Uri.EMPTY,
            useCache,
            timing
        )
        delegate.init(routing)
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        // Cleared before skipping so the sniffed offset is applied at most once.
        if (pendingSkip > 0) {
            val skip = pendingSkip
            pendingSkip = 0
            input.skipFully(skip)
        }
        return try {
            delegate.read(input, seekPosition)
        } catch (e: RuntimeException) {
            // A failure counts as a known caption error only by exception type plus a matching
            // class name in its stack trace.
            var matched = false
            when (e) {
                is IllegalStateException -> {
                    if (e.stackTrace.any { frame ->
                            frame.className.contains("CeaUtil", ignoreCase = false)
                        }) {
                        matched = true
                    }
                }
                is IllegalArgumentException -> {
                    if (e.stackTrace.any { frame ->
                            frame.className.endsWith(
                                "ReorderingSeiMessageQueue",
                                ignoreCase = false
                            )
                        }) {
                        matched = true
                    }
                }
            }
            // When enabled, skip up to 32 known caption parser failures and continue reading;
            // otherwise propagate the exception.
            if (!useCache || seiRetryCount >= 32 || !matched) {
                throw e
            }
            // Returning 0, which Media3 defines as RESULT_CONTINUE, makes the caller read again;
            // the count resets on init, seek and release.
            seiRetryCount++
            0
        }
    }

    override fun release() {
        pendingSkip = 0
        seiRetryCount = 0
        timingState?.let { t ->
            t.offset = 0
            t.altOffset = 0
            t.lastTimestamp = C.TIME_UNSET
            t.searching = false
            t.searchBudget = 0
            t.switchCount = 0
            t.hitStreak = 0
        }
        delegate.release()
    }

    override fun seek(pos: Long, timeUs: Long) {
        pendingSkip = 0
        seiRetryCount = 0
        timingState?.let { t ->
            t.offset = 0
            t.altOffset = 0
            t.lastTimestamp = C.TIME_UNSET
            t.searching = false
            t.searchBudget = 0
            t.switchCount = 0
            t.hitStreak = 0
        }
        delegate.seek(pos, timeUs)
    }

    override fun sniff(input: ExtractorInput): Boolean {
        pendingSkip = 0
        formatDetected = false
        // Let the delegate sniff first; otherwise scan up to 32 KiB for a playlist
        // header or a TS sync position.
        val savedPosition = input.position
        var delegateSaysYes = false
        try {
            delegateSaysYes = delegate.sniff(input)
        } catch (e: IOException) {
            // leave sniff state untouched
        }
        if (delegateSaysYes) {
            return true
        }
        // Rewinds peeking so the scan below starts at the current input position.
        input.resetPeekPosition()
        // Give up if the delegate consumed input while sniffing
        if (input.position != savedPosition) {
            return false
        }
        val buffer = ByteArray(32768)
        var bytesRead = 0
        try {
            while (bytesRead < buffer.size) {
                // Peeks in chunks of at most 4096 bytes and reruns the checks after each chunk, so
                // with a full first chunk all three checks run once 4096 bytes are in the buffer.
                val csize = minOf(buffer.size - bytesRead, 4096)
                val r = input.peek(buffer, bytesRead, csize)
                if (r == -1 || r <= 0) break
                bytesRead += r
                // The playlist check needs 7 bytes, the media check 8 and the sync search 940.
                if (bytesRead >= 7 && StreamHelper.isM3u8Bytes(bytesRead, buffer)) {
                    formatDetected = true
                    StreamHelper.recordUriTimestamp(uri)
                    return false
                }
                if (bytesRead < 8) continue
                if (StreamHelper.isMediaBytes(bytesRead, buffer)) return false
                if (bytesRead < 940) continue
                val syncOffset = StreamHelper.findTsSyncOffset(bytesRead, buffer)
                if (syncOffset >= 0) {
                    pendingSkip = syncOffset
                    return true
                }
            }
            // After the loop ends on end of input or a full 32 KiB, the checks run once more on
            // the bytes read, with no minimum for the sync search.
            if (bytesRead >= 7 && StreamHelper.isM3u8Bytes(bytesRead, buffer)) {
                formatDetected = true
                StreamHelper.recordUriTimestamp(uri)
                return false
            }
            val tsOffset = StreamHelper.findTsSyncOffset(bytesRead, buffer)
            if (tsOffset >= 0) {
                pendingSkip = tsOffset
                return true
            }
            // Headers or the path can still mark playlist content, but the input is rejected
            // either way.
            if ((headers != null && StreamHelper.hasMpegUrlContentType(headers as Map<String?, List<String>>)) || StreamHelper.isM3u8Path(uri)) {
                formatDetected = true
                StreamHelper.recordUriTimestamp(uri)
            }
            return false
        } catch (e: EOFException) {
            return false
        } catch (e: IOException) {
            return false
        } finally {
            // Rewinds peeking so a rejected or accepted sniff leaves reads starting where they
            // began.
            input.resetPeekPosition()
        }
    }
}
