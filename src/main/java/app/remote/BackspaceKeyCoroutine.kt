/*
 * Sends a backspace text event to the remote on the IO dispatcher.
 */
package app.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DiscoveryManager.sendBackspace() {
    withContext(Dispatchers.IO) { sendText("backspace", "") }
}
