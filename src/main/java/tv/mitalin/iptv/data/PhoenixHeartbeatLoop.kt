/*
 * Sends a Phoenix heartbeat every 25 seconds while AccountSyncManager.realtimeSocket is this same
 * socket.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.delay
import okhttp3.WebSocket

suspend fun keepPhoenixHeartbeat(socket: WebSocket) {
    while (AccountSyncManager.realtimeSocket === socket) {
        delay(25_000L)
        socket.send("""{"topic":"phoenix","event":"heartbeat","payload":{},"ref":"heartbeat"}""")
    }
}
