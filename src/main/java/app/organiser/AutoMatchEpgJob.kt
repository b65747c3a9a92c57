package app.organiser

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the EPG auto-match off the main thread, then reports how many channels were matched, or the
 * failure, in a toast. [onMatched] runs after a successful match.
 */
suspend fun autoMatchEpg(
    workContext: Context,
    playlistId: Long,
    key: String,
    context: Context,
    onMatched: () -> Unit,
) {
    // The job runs on the IO dispatcher. The toast and onMatched run back in the caller's
    // coroutine context.
    val result = withContext(Dispatchers.IO) { autoMatchEpgJob(playlistId, workContext, key) }
    val error = result.exceptionOrNull()
    if (error == null) {
        val (matched, total) = result.getOrThrow()
        Toast.makeText(
            context,
            "Auto-matched EPG for $matched of $total channels",
            Toast.LENGTH_LONG,
        ).show()
        onMatched()
    } else {
        // Without an error message a generic text is shown. onMatched is not called on failure.
        Toast.makeText(context, error.message ?: "Could not auto-match EPG", Toast.LENGTH_LONG).show()
    }
}
