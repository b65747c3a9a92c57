package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Thrown when the user saved a change while an upload was running, so the upload must start over. */
class LocalAccountEditDuringSync : IllegalStateException("A local change was made during the account sync.")

/** The exception's class name: all the sync logs record of a failure. */
internal fun Throwable.describe(): String = javaClass.simpleName

internal fun exceptionTypeName(error: Throwable): String = error.describe()

/**
 * The realtime channel of the account: joins [topic], keeps the heartbeat going and asks for a
 * refresh whenever the account announces a change.
 */
class RealtimeChannelListener(private val topic: String) : WebSocketListener() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onOpen(webSocket: WebSocket, response: Response) {
        AccountSyncManager.realtimeSocket = webSocket
        AccountSyncManager.liveUpdatesActive = true
        webSocket.send("""{"topic":${com.google.gson.JsonPrimitive(topic)},"event":"phx_join","payload":{},"ref":"join"}""")
        scope.launch { keepPhoenixHeartbeat(webSocket) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val event = runCatching { JsonParser.parseString(text).asJsonObject.get("event")?.asString }.getOrNull()
        if (event != null && event != "phx_reply" && event != "heartbeat") AccountSyncManager.requestRefresh()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

    private fun forget(webSocket: WebSocket) {
        if (AccountSyncManager.realtimeSocket === webSocket) {
            AccountSyncManager.realtimeSocket = null
            AccountSyncManager.liveUpdatesActive = false
        }
    }
}

/** Pushes this device's settings to the account and merges the account's into them. */
object AppDataCoordinator2 {
    /**
     * Brings the account's configuration and this device's together for the sections this build
     * holds: the account's parental PIN and media servers are taken, this device's add-on list is
     * uploaded. (The playlist, group and profile merge, WebConfigMerge.kt, is left out of the
     * build: see excluded.txt.)
     */
    suspend fun pushAccountChanges(context: Context, token: String, api: AccountApiClient, force: Boolean) {
        val config = AccountSyncManager.fetchWebConfig(api, token, null) ?: return
        AccountSyncManager.applyWebConfig(context, config)
        AccountSyncManager.applyServerConfig(config, context)
        AccountSyncManager.pushConfig(context, token, config)
    }

    /** First sync after sign-in: the account's configuration is merged with this device's, nothing forced. */
    suspend fun mergeOnSignIn(context: Context, token: String) =
        pushAccountChanges(context, token, AccountApiClient(context.applicationContext), false)

    /** Uploads this device's structure over the account's. */
    suspend fun pushStructure(context: Context, token: String) =
        pushAccountChanges(context, token, AccountApiClient(context.applicationContext), true)
}
