/*
 * Copies a recording into public Movies storage on the IO dispatcher, then shows a toast after
 * returning to the caller's dispatcher. A null result from exportToPublicMovies counts as failure.
 */
package app.recordings.listeners

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.ui.recordings.RecordingsActivity

suspend fun exportRecording(activity: RecordingsActivity, recording: Recording) {
    val out = withContext(Dispatchers.IO) {
        RecordingStore.exportToPublicMovies(activity, recording)
    }
    Toast.makeText(activity, if (out != null) "Saved copy to Movies/Channelbox" else "Could not export recording to Movies", Toast.LENGTH_LONG).show()
}
