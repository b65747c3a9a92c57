/*
 * Imports the signed-in account's add-ons on the IO dispatcher and refreshes the manager's status
 * only when the import reports a change and the activity is not finishing. AddonManagerLoader runs
 * this as a suspend function and exposes a loading flag.
 */
package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

private suspend fun AddonManagerActivity.loadAddons() {
    // Without a stored session there is nothing to import.
    val session = AccountSessionStore(this).readSession() ?: return
    val installedChanged = withContext(Dispatchers.IO) {
        AccountSyncManager.importAddons(this@loadAddons, session.token)
    }

    if (installedChanged && !isFinishing) {
        showStatus()
    }
}

/** Imports the add-ons of the signed-in account when the manager opens. */
class AddonManagerLoader(private val activity: AddonManagerActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag lives in the companion, so every loader instance shares it, and finally clears
        // it even on an exception or cancellation.
        loading = true
        try {
            activity.loadAddons()
        } finally {
            loading = false
        }
    }

    companion object {
        /**
         * Volatile makes writes visible to threads that call isLoading.
         */
        @Volatile
        private var loading = false

        /** True while the add-on manager loads add-ons. */
        @JvmStatic
        fun isLoading(): Boolean = loading
    }
}
