/*
 * Runs one account sync for the settings screen. It shows a syncing label and syncs with the
 * token. On success it sets pendingDrive, marks the activity result OK and records a local edit. A
 * failure shows a toast, and auth errors open relinking. The finally block always clears the
 * refresh flag and pending job, then restores the footer from the saved status.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Coroutine body: syncs the account, then restores the footer status. */
internal suspend fun runAccountSync(activity: SettingsHubActivity, context: Context, token: String) {
    if (!activity.isFinishing && !activity.isDestroyed) {
        activity.footerLabel?.text = "Syncing account..."
    }
    try {
        AccountSyncManager.syncAccount(context, token)

        activity.pendingDrive = true
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.setResult(Activity.RESULT_OK)
            Toast.makeText(activity, "Sync complete", Toast.LENGTH_SHORT).show()
        }
        AccountSyncManager.recordLocalEdit("Synced to your account")
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a failed sync.
        throw e
    } catch (e: Exception) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            Toast.makeText(activity, "Sync failed: ${e.message}", Toast.LENGTH_LONG).show()
            val message = e.message
            // A message containing "401", or "expired" in any case, opens the account relink
            // settings.
            if (message?.contains("401") == true ||
                (message?.contains("expired", ignoreCase = true) == true)
            ) activity.showAccountSettings("account:relink")
        }
    } finally {
        activity.isRefreshing = false
        activity.pendingJob = null
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.footerLabel?.text = activity.prefsManager.getLastAccountSyncStatus()
        }
    }
}
