/*
 * Syncs the signed-in account and then has the library screen observe its local rows. A missing
 * session, a failed sync or a closed screen each skip the observe step.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

internal class AddonLibraryAccountSync(
    private val activity: AddonLibraryActivity,
) {
    suspend fun loadLibrary() {
        // Without a saved session the method returns before any database read or sync.
        val session = AccountSessionStore(activity).readSession() ?: return
        runCatching {
            // The DAO query runs on the IO dispatcher. An empty library table is treated as a
            // first run and asks the sync for a full pull.
            val firstRun = withContext(Dispatchers.IO) { AppDatabase.getInstance(activity).addonLibraryDao().getAll().isEmpty() }
            AccountSyncManager.syncAccount(activity, session.token, flushBlocking = false, pullOverlay = true, fullPull = firstRun)
            // The sync suspends, so the activity may have closed meanwhile; observing then would
            // touch a dead screen.
            if (activity.isFinishing || activity.isDestroyed) return
            activity.observeLibrary()
        }
    }
}
