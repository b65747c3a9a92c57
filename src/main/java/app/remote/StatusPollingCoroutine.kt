package app.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Refreshes the remote status every 900 ms for as long as the scope stays active.
 */
suspend fun CoroutineScope.pollStatus(poller: DiscoveryManager) {
    while (isActive) {
        poller.refreshStatus()
        // The 900 ms wait starts after each refresh ends, so this is not a fixed period.
        delay(900)
    }
}
