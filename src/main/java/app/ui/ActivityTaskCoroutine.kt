package app.ui

import android.app.Activity
import tv.mitalin.iptv.data.AccountSyncManager

/** Runs the sync for the given activity and value, returning any failure as a [Result]. */
class ActivityTaskCoroutine(
    val activity: Activity,
    val prefs: String,
) {
    /**
     * runCatching also catches CancellationException, so cancellation comes back as a failed
     * Result.
     */
    suspend operator fun invoke(): Result<Unit> = runCatching<Unit> { AccountSyncManager.sync(activity, prefs) }
}
