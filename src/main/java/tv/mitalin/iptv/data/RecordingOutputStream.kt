/*
 * Wraps an OutputStream so that every write is added to the shared bytesWritten counter, followed
 * by a call to RecordingService.updateProgress with the last reported count, the service and
 * emitProgress. flush and close only pass through to the target.
 */
package tv.mitalin.iptv.data

import java.io.OutputStream
import kotlin.jvm.internal.Ref

internal class RecordingOutputStream(
    private val target: OutputStream,
    private val bytesWritten: Ref.LongRef,
    private val lastReportedBytes: Ref.LongRef,
    private val service: RecordingService,
    private val emitProgress: Boolean
) : OutputStream() {
    override fun write(b: Int) {
        target.write(b)
        // The counter is raised only after the target write returns, so a write that throws is not
        // counted.
        bytesWritten.element += 1
        RecordingService.updateProgress(lastReportedBytes, bytesWritten, service, emitProgress, null)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        target.write(b, off, len)
        bytesWritten.element += len.toLong()
        RecordingService.updateProgress(lastReportedBytes, bytesWritten, service, emitProgress, null)
    }

    override fun flush() {
        target.flush()
    }

    override fun close() {
        target.close()
    }
}
