/*
 * Runs forever inside the caller's coroutine. Every 30 seconds it pushes the app PIN to the
 * account, but only when the channel flow yields a session. Ordinary sync failures are logged and
 * the loop keeps going.
 */
package app.home.channels

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.home.TvHomeActivity

class AccountPinRefresher(
    private val activity: TvHomeActivity,
) {
    suspend fun run() {
        while (true) {
            val session = activity.channelFlow.value.readSession()
            if (session != null) {
                try {
                    withContext(Dispatchers.IO) {
                        AccountSyncManager.getInstance(activity.applicationContext).syncAppPinToAccount(session.token)
                    }
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so the caller's scope can stop the loop; the
                    // general Exception catch below would otherwise swallow it.
                    throw exception
                } catch (exception: Exception) {
                    Log.w("AccountSecurity", "Could not refresh account PIN settings", exception)
                }
            }
            // The wait follows each attempt, so the first sync runs at once and a missing session
            // just waits for the next round.
            delay(30_000L)
        }
    }
}
