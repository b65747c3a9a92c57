/*
 * Delegates straight to the manager's runInBackground call, adding no other work.
 */
package app.remote

class PollCoroutine(
    private val client: DiscoveryManager
) {

    suspend fun run() {
        client.runInBackground();
    }

}
