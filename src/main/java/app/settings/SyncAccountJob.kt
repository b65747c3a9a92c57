/*
 * Syncs with the account token and stores a status line in prefs. Success sets pendingDrive and
 * the OK result, while an ordinary exception stores its message instead.
 */
package app.settings

import android.content.Context
import android.widget.TextView
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.AccountInfo
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

private suspend fun syncAccountJob(appContext: Context, account: AccountInfo, activity: SettingsHubActivity) {
	try {
		AccountSyncManager.syncWithAccount(
			appContext = appContext,
			accountToken = account.token,
		)
		activity.pendingDrive = true
		// setResult is skipped once the activity is finishing or destroyed.
		if (!activity.isFinishing && !activity.isDestroyed) {
			activity.setResult(android.app.Activity.RESULT_OK)
		}
		activity.prefsManager.setLastAccountSyncStatus("Synced to your account")
	} catch (error: CancellationException) {
		throw error
	} catch (error: Exception) {
		val statusReason = "Sync failed: ${error.message}"
		activity.prefsManager.setLastAccountSyncStatus(statusReason)
	} finally {
		// This runs on every outcome: it clears the refresh flag and the job, then shows the
		// stored status in the sync row.
		activity.isRefreshing = false
		activity.pendingJob = null
		if (!activity.isFinishing && !activity.isDestroyed) {
			val status = activity.prefsManager.accountSyncStatus()
			// Each settings row keeps its value TextView as a view tag.
			val valueView = activity.navViewsByKey["sync"]?.getTag(2131361793) as? TextView
			valueView?.setText(status)
		}
	}
}
