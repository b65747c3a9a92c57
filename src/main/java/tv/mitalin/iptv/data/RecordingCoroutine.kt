/*
 * Runs recordScheduled for a scheduled recording on the IO dispatcher, passing the request's URL
 * as a string.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RecordingService.recordingCoroutine(
    recording: ScheduledRecording,
    outputFile: okhttp3.Request
): Any? = withContext(Dispatchers.IO) {
    recordScheduled(
        recording,
        outputFile.url.toString()
    )
}
