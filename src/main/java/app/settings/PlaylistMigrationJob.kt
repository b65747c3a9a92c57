/*
 * Suspending job that syncs every stored playlist into the given EpgSourceRegistry, in the order
 * the database returns them. It then runs the account EPG sync on the IO dispatcher, but only if
 * account web sync is on and a session token is stored. Any throwable along the way is returned as
 * a failed Result instead of propagating.
 */
package app.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountEpgSyncCoroutine
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class PlaylistMigrationJob(
    val activity: SettingsHubActivity,
    val context: Context,
    val playlistStore: EpgSourceRegistry,
) {
    suspend fun run(): Result<Unit> {
        return try {
            for (playlist in activity.getDatabase().playlistDao().getAllOrdered()) {
                EpgSourceRegistry.syncPlaylist(playlistStore, playlist)
            }
            // Account sync only runs when web sync is enabled and a session exists
            if (!activity.prefsManager.isAccountWebSyncEnabled()) {
               return Result.success(Unit)
            }
            // A missing session and a session without a token both end here with success.
            val token = AccountSessionStore(context).readSession()?.token
            if (token == null) {
               return Result.success(Unit)
            }
            withContext(
                Dispatchers.IO,
                AccountEpgSyncCoroutine(context, token)
            )
            Result.success(Unit)
        } catch (caughtThrowable: Throwable) {
            Result.failure(caughtThrowable)
        }
    }
}
