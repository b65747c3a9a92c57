package app.settings

import app.kotlin.AppHelpers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.RevokeRemoteSession

private suspend fun CoroutineScope.deletePlaylist(id: String) {
    // Cancellation propagates as is; every other Throwable goes to AppHelpers.wrapFailure
    // and is then rethrown.
    try {
        val api = AccountApiClient()
        withContext(Dispatchers.IO) { tv.mitalin.iptv.data.RevokeRemoteSession(id) }
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        AppHelpers.wrapFailure(t)
        throw t
    }
}
