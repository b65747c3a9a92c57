package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

private suspend fun AddonManagerActivity.loadAddons() {
    // Without a stored session, nothing is refreshed.
    val session = AccountSessionStore(this).readSession() ?: return
    val installedChanged = withContext(Dispatchers.IO) {
        AddonManagerRefresh(
            filesDir = filesDir,
            packageName = packageName,
            session = session,
        )
    }

    // After the IO work, status is shown only if installs changed and the activity is still alive.
    if (installedChanged && !isFinishing) {
        showAddonStatus()
    }
}
