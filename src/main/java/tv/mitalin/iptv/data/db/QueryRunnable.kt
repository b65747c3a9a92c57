/*
 * Runs a raw SQL query with bind arguments on behalf of a suspended caller. It maps each row with
 * the read function and resumes the continuation with the list or the failure. The
 * CancellationSignal goes into the query and is also checked while reading.
 * EpgSearchQueries.activeReaders counts the run for as long as the query lasts.
 */
package tv.mitalin.iptv.data.db

import android.database.Cursor
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.sqlite.db.SimpleSQLiteQuery
import kotlinx.coroutines.CancellableContinuation

internal class QueryRunnable<T>(
    private val `$continuation`: CancellableContinuation<List<T>>,
    private val `this$0`: EpgSearchQueries,
    private val `$signal`: CancellationSignal,
    private val `$sql`: String,
    private val `$args`: List<Any?>,
    private val `$read`: (Cursor) -> T
) : Runnable {
    override fun run() {
        // If the caller is already cancelled or resumed, nothing runs and the continuation is not
        // resumed again.
        if (!this.`$continuation`.isActive) {
            return
        }
        SystemClock.elapsedRealtime()
        EpgSearchQueries.activeReaders.incrementAndGet()
        val result = try {
            // runCatching turns any exception, including cancellation from the signal, into a
            // failed Result, and resumeWith then delivers that failure.
            runCatching {
                `this$0`.db.query(SimpleSQLiteQuery(`$sql`, `$args`.toTypedArray()), `$signal`).use { cursor ->
                    val rows = ArrayList<T>()
                    while (cursor.moveToNext()) {
                        // Check for cancellation once every 64 rows
                        if ((rows.size and 0x3f) == 0) {
                            // The size masked with 0x3f is 0 at sizes 0, 64 and 128, so the check
                            // comes before the 1st, 65th and 129th rows.
                            `$signal`.throwIfCanceled()
                        }
                        rows.add(`$read`(cursor))
                    }
                    rows
                }
            }
        } finally {
            // Sits in finally, so the counter goes back down even if the query throws.
            EpgSearchQueries.activeReaders.decrementAndGet()
        }
        `$signal`.isCanceled
        `$continuation`.resumeWith(result)
    }
}
