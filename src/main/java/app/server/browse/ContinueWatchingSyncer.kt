package app.server.browse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.WebProfileSyncCheck
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Pulls remote continue-watching into the local store, then checks and syncs the signed-in account's profile.
 * The result of the profile check is stored in [result].
 */
class ContinueWatchingSyncer(
    private val activity: ServersBrowseActivity,
    private val result: Ref.BooleanRef,
) {

    suspend fun sync() {
            // A failed pull is ignored so the account sync below still runs.
            runCatching {
                activity.repo.pullRemoteContinueWatchingToLocal()
            }
            // With no session, result keeps its earlier value.
            val session = AccountSessionStore(activity).readSession() ?: return
            runCatching {
                val profileUpdated = withContext(Dispatchers.IO) {
                    WebProfileSyncCheck(activity, session.token).check()
                }
                // If the check throws, result is left unchanged. A failure in forceSync does not
                // undo the value set here.
                result.element = profileUpdated
                AccountSyncManager.forceSync(activity, session.token, false)
            }
    }
}
