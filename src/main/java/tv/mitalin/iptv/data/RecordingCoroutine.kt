package tv.mitalin.iptv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The collector runs on the IO dispatcher rather than on the caller's thread.
 */
internal suspend fun RecordingService.recordingCoroutine(
    recording: ScheduledRecording,
    outputFile: t1.E_2
): Any? = withContext(Dispatchers.IO) {
    multiviewSourceCollector(
        this@recordingCoroutine,
        recording,
        outputFile.a.i
    )
}
