package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountRepository
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

internal class AddonLibraryLoader3(
    private val activity: AddonLibraryActivity,
) {
    suspend fun loadLibrary() {
        // Without a stored session nothing is synced or observed.
        val session = AccountRepository(activity).readSession() ?: return
        // An exception from the check or the sync is swallowed, and observeLibrary is then not
        // reached.
        runCatching {
            val firstRun = withContext(Dispatchers.IO) { LibraryEmptyCheck(activity).check() }
            AccountSyncManager.instance.syncAccount(activity, session.token, flushBlocking = false, pullOverlay = true, fullPull = firstRun)
            if (activity.isFinishing || activity.isDestroyed) return
            activity.observeLibrary()
        }
    }
}
