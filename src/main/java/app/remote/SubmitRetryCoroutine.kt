/*
 * Sends the payload to the controller as "submit" text, running the call on Dispatchers.IO rather
 * than the caller's thread.
 */
package app.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubmitRetryCoroutine(
    private val controller: DiscoveryManager,
    private val payload: String,
) {
    suspend fun run(): Unit {
        withContext(Dispatchers.IO) { controller.sendText("submit", payload) }
        return Unit
    }
}
