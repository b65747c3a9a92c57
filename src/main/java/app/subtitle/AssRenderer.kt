/*
 * Media3 text renderer that reads SSA samples, queues header and chunk work on an AssSession, and
 * asks it for frames at the playback position. Stream changes, real format changes and position
 * resets advance the session's generation counters and clear the pending request and current
 * result before new work is queued. Each render call first pulls up to 32 samples, then posts a
 * scaled render request. Requests are limited to one per 33 ms of wall time, except after a reset
 * or when playback time moves backwards.
 */
package app.subtitle

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.source.MediaSource
import tv.mitalin.iptv.util.ass.NativeAss

@UnstableApi
class AssRenderer(private val session: AssSession) : BaseRenderer(C.TRACK_TYPE_TEXT) {

    private val inputBuffer = DecoderInputBuffer(
        DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL
    )
    private var format: Format? = null
    private var endOfStream = false
    private var inputPending = false

    override fun getName(): String = "ExampleAssRenderer"

    /**
     * Reports the format as handled only for unencrypted SSA while the native library says it is
     * available; anything else is reported as an unsupported type.
     */
    override fun supportsFormat(format: Format): Int =
        RendererCapabilities.create(
            if (
                NativeAss.INSTANCE.isAvailable() &&
                MimeTypes.TEXT_SSA == format.sampleMimeType &&
                format.cryptoType == C.CRYPTO_TYPE_NONE
            ) {
                C.FORMAT_HANDLED
            } else {
                C.FORMAT_UNSUPPORTED_TYPE
            }
        )

    override fun onStreamChanged(
        formats: Array<Format>,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaSource.MediaPeriodId,
    ) {
        // Only the first format of the new stream is kept, and its initialization data feeds the
        // header load.
        format = formats.first()
        resetSession()
    }

    override fun onPositionReset(positionUs: Long, joining: Boolean, sampleStreamIsResetToKeyFrame: Boolean) {
        endOfStream = false
        inputPending = false
        inputBuffer.clear()
        // Advances cancelGeneration and clears the request and result before the track reset is
        // queued; Long.MIN_VALUE in lastSuccess makes the next render post a request regardless of
        // the 33 ms limit.
        session.cancelGeneration.incrementAndGet()
        session.pendingRequest.set(null)
        session.currentResult.set(null)
        session.lastSuccess = Long.MIN_VALUE
        session.enqueue(false, { AssSession.resetTrack(session) })
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        if (!endOfStream) {
            // At most 32 samples per call; inputPending carries a sample that was read but not yet
            // queued over to the next call.
            for (attempt in 0 until 32) {
                if (!inputPending) {
                    inputBuffer.clear()
                    val holder = formatHolder
                    when (val read = readSource(holder, inputBuffer, 0)) {
                        C.RESULT_FORMAT_READ -> {
                            val next = holder.format
                            val previous = format
                            val oldInit =
                                previous?.initializationData ?: emptyList()
                            val newInit = next?.initializationData.orEmpty()
                            // Formats count as the same when their ids match and every
                            // initialization array has equal content; only a different format
                            // reloads the header.
                            val same = next?.id == previous?.id &&
                                    oldInit.size == newInit.size &&
                                    oldInit.indices.all {
                                        oldInit[it].contentEquals(newInit[it])
                                    }

                            if (same) {
                                format = next
                                continue
                            } else {
                                format = next
                                resetSession()
                                continue
                            }
                        }

                        C.RESULT_BUFFER_READ -> {
                            if (inputBuffer.isEndOfStream) {
                                endOfStream = true
                                break
                            }
                            inputBuffer.flip()
                            inputPending = true
                        }

                        else -> break
                    }
                }

                // A sample more than 2 s past the position stays pending: at position 10 s, a
                // sample at 12.5 s waits for a later call.
                if (inputBuffer.timeUs > positionUs + 2_000_000) {
                    break
                }

                val data = inputBuffer.data
                if (data != null) {
                    // Per-sample size cap: 64 KiB when the format carries initialization data, 4
                    // MiB when it has none.
                    val headerSize = format?.initializationData.orEmpty().let {
                        if (it.isEmpty()) {
                            4 * 1024 * 1024
                        } else {
                            64 * 1024
                        }
                    }
                    if (data.remaining() <= headerSize) {
                        val payload = ByteArray(data.remaining())
                        // Copies through a duplicate, so the buffer's own position is left
                        // unchanged.
                        data.duplicate().get(payload)
                        // Sample time relative to the stream offset: timeUs 5,500,000 with offset
                        // 500,000 gives 5000 ms.
                        val timeMs = (inputBuffer.timeUs - streamOffsetUs) / 1_000
                        // When enqueue returns false the pass ends with inputPending still true,
                        // so the same sample is offered again on the next call.
                        if (!session.enqueue(false, { AssSession.processChunk(session, payload, timeMs) })) {
                            break
                        }
                    } else {
                        // An oversized sample is dropped and all session work is cancelled before
                        // reading continues.
                        inputPending = false
                        session.cancelAll()
                        continue
                    }
                }
                inputPending = false
            }
        }

        val timeMs = (positionUs - streamOffsetUs) / 1_000
        val viewport = session.callback.viewport.get() as IntArray

        if (!session.closed.get() && !session.stopped && viewport[0] >= 1 && viewport[1] >= 1) {
            val now = SystemClock.elapsedRealtime()
            val lastPlayback = session.lastSuccess
            // Posts a request when no frame has been asked for since a reset, when time went
            // backwards, or when 33 ms have passed since the last attempt.
            if (lastPlayback == Long.MIN_VALUE || timeMs < lastPlayback || now - session.lastAttempt >= 33L) {
                session.lastSuccess = timeMs
                session.lastAttempt = now
                // Scales down only and keeps the aspect ratio: 3840x2160 gives scale 0.5 and a
                // 1920x1080 request, while 1280x720 stays unchanged.
                val scale = minOf(
                    1920.0 / viewport[0],
                    1080.0 / viewport[1],
                    1.0,
                )
                val width = (viewport[0] * scale).toInt().coerceAtLeast(1)
                val height = (viewport[1] * scale).toInt().coerceAtLeast(1)
                session.pendingRequest.set(RequestKey(timeMs, width, height))
                session.scheduleRender()
            }
        }
    }

    override fun isReady(): Boolean = true

    override fun isEnded(): Boolean = endOfStream

    override fun onRelease() {
        session.release()
    }

    override fun onDisabled() {
        session.cancelAll()
        inputBuffer.clear()
        inputPending = false
        endOfStream = false
    }

    /**
     * Takes the header from the first initialization entry, or an empty array if there is none. It
     * advances both generations, clears state and posts a clear to the main handler before the
     * header load is queued.
     */
    private fun resetSession() {
        val init = format?.initializationData ?: emptyList()
        val header = init.firstOrNull() ?: ByteArray(0)
        val firstFormat = init.isEmpty()
        session.requestGeneration.incrementAndGet()
        session.cancelGeneration.incrementAndGet()
        session.pendingRequest.set(null)
        session.currentResult.set(null)
        session.lastSuccess = Long.MIN_VALUE
        session.mainHandler.post(RenderTask(session, RenderTask.KIND_CLEAR_IF_OPEN))
        session.enqueue(true, { AssSession.loadHeader(session, header, firstFormat) })
    }
}
