package tv.mitalin.iptv.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Uploads the watch state of profile [profileId]; a failed upload is retried 15 seconds
 * later through the sync handler.
 */
internal fun watchStateUploadJob(
    context: Context,
    profileId: String,
): suspend CoroutineScope.() -> Unit = {
    try {
        AccountSyncManager.uploadWatchState(context, profileId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("WatchStateSync", "Watch-state upload failed; retrying", e)
        // A failure is logged and one retry is posted 15000 ms later; only cancellation is rethrown.
        AccountSyncManager.handler.postDelayed(AccountSyncManager.retryUpload, 15000L)
    }
}
