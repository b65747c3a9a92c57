package app.settings

import app.kotlin.AppHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.RevokeRemoteSession

private suspend fun CoroutineScope.deletePlaylist(id: String) {
    // Every Throwable, cancellation included, goes to AppHelpers.wrapFailure instead of
    // propagating.
    try {
        val api = AccountApiClient()
        withContext(Dispatchers.IO) { tv.mitalin.iptv.data.RevokeRemoteSession(id) }
    } catch (t: Throwable) {
        AppHelpers.wrapFailure(t)
    }
}
