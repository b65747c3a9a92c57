/*
 * Pulls remote continue-watching progress into local storage and reports the outcome in a toast.
 * Whether the sync succeeds, fails or is cancelled, the finally block re-enables the refresh
 * button and resets its label.
 */
package app.server.browse

import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.server.ServerManagerActivity

suspend fun syncProgress(activity: ServerManagerActivity) = try {
    ServerRepository(activity.applicationContext).pullRemoteContinueWatchingToLocal()
        .also { Toast.makeText(activity, "Watch progress synced with servers", Toast.LENGTH_SHORT).show() }
} catch (e: CancellationException) {
    // Cancellation is rethrown so the coroutine stops without showing the failure toast.
    throw e
} catch (t: Throwable) {
    // Sync failures are reported to the user; the button is restored either way.
    Toast.makeText(activity, "Failed to sync watch progress", Toast.LENGTH_SHORT).show()
} finally {
    activity.btnRefresh.isEnabled = true
    activity.btnRefresh.text = "Refresh Progress"
}
