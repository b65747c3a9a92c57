/*
 * Resolves a catch-up stream for a scheduled recording off the main thread, asks RecordingService
 * to record it, and reloads the list when recording starts. Any failure shows a toast and
 * cancellation is rethrown. The action button is re-enabled on every exit path, including
 * cancellation.
 */
package app.recordings.listeners

import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.CatchUpSourceResolver
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.ScheduledRecording
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import java.util.concurrent.CancellationException

suspend fun runCatchUpRecording(
    activity: RecordingsActivity,
    request: ScheduledRecording,
    actionButton: TextView,
) {
    try {
        // A null result from resolve() becomes an IllegalStateException, so it reaches the generic
        // catch and shows the toast.
        val source = withContext(Dispatchers.IO) { CatchUpSourceResolver(activity, request).resolve() } ?: error("No catch-up source")
        // The title gains a " (Catch-up)" suffix and the key embeds the request id. The list
        // reloads only when startRecording returns true.
        if (RecordingService.startRecording(
                activity,
                source.url,
                null,
                "${request.title} (Catch-up)",
                request.channelName,
                "recording-recovery:${request.id}",
                "catchup",
                userAgent = source.userAgent,
                playlistId = source.channel.playlistId,
                streamId = source.channel.streamId,
                streamDurationSeconds = source.durationSeconds,
            )
        ) {
            activity.reloadList()
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine is not reported as an unavailable programme by
        // the catch below.
        throw e
    } catch (_: Exception) {
        Toast.makeText(activity, "Catch-up is unavailable for this programme.", Toast.LENGTH_LONG).show()
    } finally {
        actionButton.isEnabled = true
    }
}
