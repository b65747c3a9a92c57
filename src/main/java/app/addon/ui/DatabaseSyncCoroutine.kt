package app.addon.ui

import android.content.Context
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager

/** Runs the account sync for the saved session; failures are ignored. */
class DatabaseSyncCoroutine(private val context: Context) {
    suspend fun run() {
        // Any sync error is swallowed. With no saved session, it returns without syncing.
        runCatching {
            val session = AccountSessionStore(context).readSession() ?: return
            AccountSyncManager.syncWatchState(context, session.token)
        }
    }
}
