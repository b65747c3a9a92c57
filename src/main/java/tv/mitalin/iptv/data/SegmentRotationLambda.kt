/*
 * Opens the output for one numbered part of a recording and returns a stream that writes to it.
 * Part 1 is named baseName.mp4 and later parts baseName_partN.mp4. Each part gets an id, is passed
 * to RecordingService.savePartialRecording and is stored in segments under its number. The
 * returned stream shares the time and offset references passed in.
 */
package tv.mitalin.iptv.data

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SegmentRotationLambda(
    private val recordingService: RecordingService,
    private val baseName: String,
    private val source: ScheduledRecording?,
    private val startNanos: Long,
    private val segments: LinkedHashMap<Int, RemuxPart>,
    private val muxer: RecordingStore,
    private val channelName: String,
    private val programTitle: String,
    private val sizeRef: Ref.LongRef,
    private val maxSizeBytes: Long,
    private val outputDir: String?,
    private val outputPrefix: String?,
    private val sourceId: String?,
    private val timeRef: Ref.LongRef,
    private val offsetRef: Ref.LongRef,
    private val useOffsets: Boolean
) : Lambda<Any?>(1), (Any?) -> Any? {
override fun invoke(numValue: Any?): Any? {
val num = numValue as Number
val partNum = num.toInt()
    val suffix = if (partNum == 1) "" else "_part${partNum}"
    val outputName = "$baseName$suffix.mp4"
    val partNanos = startNanos
    val output = recordingService.openRecordingOutput(outputName, "video/mp4")
    // Scheduled recordings take ids from RecordingScheduler; otherwise part 1 uses startNanos and
    // later parts use a negative nanoTime.
    val segmentId = if (source != null) RecordingScheduler.nextRecordingId() else if (partNum == 1) partNanos else -System.nanoTime()
    RecordingService.savePartialRecording(source, muxer, channelName, programTitle, sizeRef, maxSizeBytes, outputDir, outputPrefix, sourceId, recordingService, output, segmentId)
    
    segments[partNum] = RemuxPart(output, segmentId)
    return RecordingOutputStream(output.stream, timeRef, offsetRef, recordingService, useOffsets)
}
}
