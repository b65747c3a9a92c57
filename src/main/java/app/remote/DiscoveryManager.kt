package app.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import app.cast.NsdDiscoveryListener
import app.dispatch.RemoteControlController
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import tv.mitalin.iptv.data.AccountSessionStore

/**
 * The phone side of the TV remote: finds TVs (NSD or a typed address), pairs with them, keeps the
 * list of TVs and the status of the one it controls, and sends it commands.
 */
class DiscoveryManager private constructor(context: Context) {
    val context: Context = context.applicationContext
    val appContext: Context
        get() = context

    /** Remembered TVs, their tokens and the active target (tv_remote_prefs). */
    val pairedStore = RemoteControlController(this.context)
    val client = RemoteClient()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Every TV listed, by device id. */
    val entries = ConcurrentHashMap<String, DiscoveredTvTarget>()
    val devices = MutableStateFlow<List<DiscoveredTvTarget>>(emptyList())

    /** The last status of the target TV; null while none answers. */
    val selected = MutableStateFlow<RemoteStatus?>(null)

    /** True while the target TV answers with a valid pairing. */
    val syncFlow = MutableStateFlow(false)

    // NSD discovery of TVs advertising the remote service; services resolve one at a time.
    @Volatile var nsdManager: NsdManager? = null
    @Volatile var discoveryListener: NsdDiscoveryListener? = null
    val pendingServices = ConcurrentLinkedQueue<NsdServiceInfo>()
    val resolving = AtomicBoolean(false)

    /** Open remote screens; status polling runs while any is open. */
    @JvmField var pendingCount: Int = 0
    @JvmField var syncJob: Job? = null

    /** Lists the remembered TVs and starts looking for TVs on the network. */
    fun connect() {
        val activeId = pairedStore.getActiveTargetTvId()
        for (tv in pairedStore.loadRememberedTvs()) {
            entries.putIfAbsent(
                tv.deviceId,
                DiscoveredTvTarget(tv.deviceId, tv.name, tv.host, tv.port, true, false, tv.deviceId == activeId),
            )
            scope.launch { ConnectDeviceCoroutine(this@DiscoveryManager, "${tv.host}:${tv.port}").run() }
        }
        publishDevices()
        if (discoveryListener != null) return
        val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        val listener = NsdDiscoveryListener(this, manager)
        nsdManager = manager
        discoveryListener = listener
        runCatching { manager.discoverServices("_mitalin-remote._tcp.", NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { discoveryListener = null }
    }

    /** Starts polling the target TV's status while a remote screen is open. */
    @Synchronized
    fun openSession() {
        pendingCount++
        if (syncJob == null) {
            syncJob = scope.launch { pollStatus(this@DiscoveryManager) }
        }
    }

    fun resolveNext(nsdManager: NsdManager) = resolveNext(this, nsdManager)

    /** Publishes the TV list: the target first, then paired, then online TVs, then by name. */
    fun publishDevices() {
        val activeId = pairedStore.getActiveTargetTvId()
        devices.value = entries.values
            .map { it.copy(isActiveTarget = it.paired && it.deviceId == activeId) }
            .sortedWith(
                compareByDescending<DiscoveredTvTarget> { it.isActiveTarget }
                    .thenByDescending { it.paired }
                    .thenByDescending { it.online }
                    .thenBy { it.name.lowercase() },
            )
    }

    /** Makes a paired TV the one the remote controls. */
    fun selectTarget(target: DiscoveredTvTarget) {
        val tv = pairedStore.loadRememberedTvs().firstOrNull { it.deviceId == target.deviceId } ?: return
        pairedStore.saveRememberedTv(tv, true)
        publishDevices()
        runInBackground()
    }

    suspend fun refreshStatus(): RemoteStatus? = FetchStatusCoroutine(this).run(scope)

    fun runInBackground() {
        scope.launch { refreshStatus() }
    }

    fun senderAccountHash(): String = PairingUtils.accountKey(AccountSessionStore(context).readEmail())

    fun isWebSyncEnabled(): Boolean =
        context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
            .getBoolean("account_web_sync_enabled", true)

    suspend fun sendCommand(action: String, valueInt: Int, valueLong: Long, valueFloat: Float): RemoteActionResult =
        SendCommandCoroutine(this, action, valueInt, valueLong, valueFloat).run()

    @Suppress("UNCHECKED_CAST")
    suspend fun sendText(mode: String, text: String): RemoteActionResult =
        withContext(Dispatchers.IO, SendTextContinuation(this, mode, text, null) as suspend CoroutineScope.() -> RemoteActionResult)

    fun sendTextAsync(mode: String, text: String) {
        scope.launch { sendText(mode, text) }
    }

    /** Asks [target] for a pairing code; the TV shows it and the user types it on the phone. */
    fun startPairing(target: DiscoveredTvTarget): PairStartResult {
        return try {
            val body = JSONObject().put("clientName", pairedStore.getDeviceName())
            val request = Request.Builder()
                .url("http://${target.host}:${target.port}/pair/start")
                .post(body.toString().toRequestBody(RemoteClient.jsonMediaType))
                .build()
            client.httpClient.newCall(request).execute().use { response ->
                val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { JSONObject() }
                if (response.isSuccessful && json.optBoolean("ok", false)) {
                    PairStartResult(true, json.optString("challengeId", ""), json.optLong("expiresInSec", 0L), "", "", 0L, 0)
                } else {
                    PairStartResult(
                        false, "", 0L,
                        json.optString("errorCode", "PAIRING_FAILED"),
                        json.optString("message", "Pairing failed."),
                        json.optLong("lockSecondsRemaining", 0L), 0,
                    )
                }
            }
        } catch (e: Throwable) {
            PairStartResult(false, "", 0L, "NETWORK_ERROR", e.message ?: "TV unreachable", 0L, 0)
        }
    }

    /** Switches the target TV to [targetProfile], with the Family PIN when the TV asks for it. */
    suspend fun switchProfile(targetProfile: String, pin: String?, pinNonce: String?): RemoteActionResult {
        val tv = pairedStore.getTargetTv()
            ?: return RemoteActionResult(401, false, "UNAUTHORIZED", "No paired TV selected.")
        val body = JSONObject().apply {
            put("targetProfile", targetProfile)
            put("senderAccountHash", senderAccountHash())
            put("senderWebSyncEnabled", isWebSyncEnabled())
            if (!pin.isNullOrBlank() && !pinNonce.isNullOrBlank()) {
                put("pinNonce", pinNonce)
                PairingUtils.encryptPin(pin, pinNonce, tv.pairKeyBase64)?.let { put("pinCipher", it) }
            }
        }
        val result = withContext(Dispatchers.IO) {
            client.sendJson(TvRemoteEndpoint(tv.host, tv.port, tv.token, tv.pairKeyBase64), "/profile", body)
        }
        if (result.httpStatus == 401) {
            pairedStore.removeRememberedTv(tv.deviceId)
            entries[tv.deviceId]?.let { entries[tv.deviceId] = it.copy(paired = false) }
            syncFlow.value = false
            publishDevices()
        } else if (result.ok) {
            refreshStatus()
        }
        return result
    }

    companion object {
        @Volatile
        private var instance: DiscoveryManager? = null

        @JvmStatic
        fun getInstance(context: Context): DiscoveryManager =
            instance ?: synchronized(this) {
                instance ?: DiscoveryManager(context).also { instance = it }
            }

        /** Resolves the next found service unless a resolve is already running. */
        @JvmStatic
        fun resolveNext(manager: DiscoveryManager, nsdManager: NsdManager) {
            if (!manager.resolving.compareAndSet(false, true)) return
            val next = manager.pendingServices.poll()
            if (next == null) {
                manager.resolving.set(false)
                return
            }
            runCatching { nsdManager.resolveService(next, NsdResolveListener(manager, nsdManager)) }
                .onFailure { manager.resolving.set(false) }
        }
    }
}
