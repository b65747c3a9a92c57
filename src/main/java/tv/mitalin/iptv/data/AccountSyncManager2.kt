package tv.mitalin.iptv.data

import android.app.Activity
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity

/** Coordinates account sync: the realtime connection, upload generations and the sync status text. */
object AccountSyncManager {
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so many refresh requests made while a sync runs wake the loop once.
     * pendingRefresh decides whether it actually syncs.
     */
    private val refreshEvents = Channel<Unit>(Channel.CONFLATED)
    /**
     * Starts true so the first loop pass syncs.
     */
    private val pendingRefresh = AtomicBoolean(true)
    val ready = AtomicBoolean(false)
    private val uploadRequested = AtomicBoolean(false)
    val syncRunning = AtomicBoolean(false)
    private val uploadMutex = Mutex()
    @Volatile
    private var localEditCount = 0L
    @Volatile
    var syncedAccountKey: String? = null
    private val status = MutableStateFlow("Saved on this device")
    val progress: StateFlow<String> = status.asStateFlow()
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    var activityRef = WeakReference<Activity?>(null)
        private set
    private var tvHomeRef = WeakReference<Activity?>(null)
    private var addonsRef = WeakReference<Activity?>(null)
    private var remoteRevision: String? = null
    var currentToken: String? = null
    @Volatile
    private var sessionCounter = 0L
    @Volatile
    var realtimeSocket: WebSocket? = null
        private set
    @Volatile
    var sessionKey: String? = null
        private set
    @Volatile
    private var isConnected = false
    var accountState = AccountApiClient()
    private var syncJob: Job? = null

    fun connectRealtime(config: JsonObject): WebSocket {
        val url = config.get("url").asString.replaceFirst("https://", "wss://")
        // Only an https URL becomes wss; any other scheme fails here.
        require(url.startsWith("wss://"))
        val topic = "realtime:" + config.get("topic").asString
        val socketUrl = url + "/realtime/v1/websocket?vsn=1.0.0&apikey=" +
            URLEncoder.encode(config.get("key").asString, "UTF-8")
        val request = Request.Builder().url(socketUrl).build()
        return client.newWebSocket(request, RealtimeChannelListener(topic))
    }

    fun recordLocalEdit(message: String? = null) {
        localEditCount += 1
        message?.let { status.value = it }
        syncScope.launch(Dispatchers.Main) { ready.set(true) }
    }

    fun requestRefresh() {
        pendingRefresh.set(true)
        refreshEvents.trySend(Unit)
    }

    fun onActivityAttached(activity: Activity) {
        activityRef = WeakReference(activity)
        if (activity is TvHomeActivity) tvHomeRef = WeakReference(activity) else if (activity is AddonsBrowseActivity) addonsRef = WeakReference(activity)
        val appContext = activity.applicationContext
        if (!appContext.getSharedPreferences("iptv_player_prefs", 0).getBoolean("account_web_sync_enabled", true)) return
        // A running loop is only nudged; no second loop is started.
        if (syncJob?.isActive == true) { refreshEvents.trySend(Unit); return }
        // resetSession bumps the counter, which ends this loop at its next wake-up.
        val expected = ++sessionCounter
        syncJob = syncScope.launch {
            val session = AccountSessionStore(appContext).readSession() ?: return@launch
            currentToken = session.token
            while (expected == sessionCounter) {
                if (pendingRefresh.getAndSet(false)) {
                    syncAccountState(appContext, session.token, accountState)
                }
                refreshEvents.receive()
            }
        }
    }

    fun resetSession() { sessionCounter++; syncJob?.cancel(); syncJob=null; realtimeSocket?.cancel(); realtimeSocket=null; sessionKey=null; isConnected=false; pendingRefresh.set(true) }

    fun refreshIfCatalogueChanged(context: Context, generation: Long) {
        if (!context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("account_web_sync_enabled", true)) return
        val session = AccountSessionStore(context).readSession() ?: return
        val email = session.email.trim().lowercase()
        val settings = context.getSharedPreferences("account_sync_${SyncedEpgPlan.accountKey(email)}", Context.MODE_PRIVATE)
        if (settings.getBoolean("group_catalogue_$generation", false)) {
            uploadRequested.set(true); requestRefresh()
        }
    }

    fun getUploadGeneration(context: Context): Long {
        val session = AccountSessionStore(context).readSession()
        return context.getSharedPreferences("account_upload_generation", Context.MODE_PRIVATE)
            .getLong("generation_${SyncedEpgPlan.accountKey(session?.email ?: "")}", 0L)
    }

    fun verifyGeneration(context: Context, generation: Long) {
        // Throws when a save happened after the given generation was read, letting a push stop
        // partway.
        if (getUploadGeneration(context) != generation) throw LocalAccountEditDuringSync()
    }

    suspend fun syncAccountState(context: Context, token: String, api: AccountApiClient) {
        val appContext = context.applicationContext
        if (!appContext.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("account_web_sync_enabled", true)
        ) return
        // Tokens without a subject are keyed by the whole token.
        val key = AccountSessionStore.defaultCrypto.getTokenSubject(token).ifBlank { token }
        if (syncedAccountKey == key) return
        uploadMutex.lock()
        try {
            // Checked again under the lock because another caller may have finished the same
            // account's sync while this one waited.
            if (syncedAccountKey == key) return
            val uploadToken = AccountSessionStore(appContext).readSession()?.token ?: token
            val baselineRestored = appContext.getSharedPreferences(
                "iptv_player_prefs",
                Context.MODE_PRIVATE,
            ).getBoolean("sync_app_changes_automatically", true) && run {
                val email = AccountSessionStore(appContext).readSession()?.email.orEmpty()
                val settings = appContext.getSharedPreferences(
                    "account_sync_${SyncedEpgPlan.accountKey(email.trim().lowercase())}",
                    Context.MODE_PRIVATE,
                )
                settings.getString("baseline_profiles", null)?.let {
                    JsonParser.parseString(AccountTokenCipher.decrypt(it)).asJsonArray
                } != null
            }
            if (baselineRestored) {
                AppDataCoordinator2.pushAccountChanges(appContext, uploadToken, api, true)
            } else {
                AppDataCoordinator2.mergeOnSignIn(appContext, uploadToken)
            }
            api.currentUserId?.let { adoptRemoteRevision(uploadToken, it) }
            // Set only after the push or merge returns. If it throws, the finally still releases
            // the lock and the next call retries.
            syncedAccountKey = key
        } finally {
            uploadMutex.unlock()
        }
    }

    fun adoptRemoteRevision(token: String, revision: String?) {
        if (!revision.isNullOrBlank()) {
            val active = currentToken
            if (active != null && active != token) {
                val activeKey = AccountSessionStore.defaultCrypto.getTokenSubject(active)
                // A revision obtained with a different token is kept only when both tokens carry
                // the same non-empty subject.
                if (activeKey.isEmpty() || activeKey != AccountSessionStore.defaultCrypto.getTokenSubject(token)) return
            }
            remoteRevision = revision
        }
    }

    fun saveAccountChange(context: Context) {
        if (!context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("account_web_sync_enabled", true)) {
            status.value = "Saved on this device (cloud sync off)"
            return
        }
        val session = AccountSessionStore(context).readSession()
        val preferences = context.getSharedPreferences("account_upload_generation", Context.MODE_PRIVATE)
        val key = "generation_${SyncedEpgPlan.accountKey(session?.email ?: "")}"
        synchronized(this) {
            // The increment is a read-modify-write, e.g. 4 becomes 5; the lock keeps concurrent
            // saves from losing a bump. commit writes synchronously, so the upload worker reads
            // the new value.
            preferences.edit().putLong(key, preferences.getLong(key, 0L) + 1).commit()
        }
        status.value = if (context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("sync_app_changes_automatically", true)) {
            "Saved locally. Sync pending..."
        } else {
            "Saved locally. Automatic sync is off."
        }
        if (context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("sync_app_changes_automatically", true) && session != null) {
            val request = OneTimeWorkRequestBuilder<AccountSettingsUploadWorker>().setInitialDelay(1500, TimeUnit.MILLISECONDS)
                .setInputData(workDataOf("account" to session.email)).setConstraints(
                    Constraints(requiredNetworkType = NetworkType.CONNECTED),
                ).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
            // REPLACE collapses rapid saves into one pending upload. Each save restarts the 1.5
            // second delay.
            WorkManager.getInstance(context).enqueueUniqueWork("account-settings-upload", ExistingWorkPolicy.REPLACE, request)
        }
    }

    suspend fun pushStructureSafely(context: Context, token: String) =
        syncWithRetries(context, token, AppDataCoordinator2::pushStructure)

    suspend fun syncWithRetries(
        context: Context,
        token: String,
        push: suspend (Context, String) -> Unit,
    ) {
        val session = AccountSessionStore(context).readSession()
        // The account key below is built from token, while saveAccountChange builds it from the
        // session email; requiring the two to be equal makes both read the same generation
        // counter.
        if (session == null || session.email != token ||
            !context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("account_web_sync_enabled", true) ||
            !context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("sync_app_changes_automatically", true) ||
            !EntitlementManager(context).isEntitlementValid()
        ) return
        val preferences = context.getSharedPreferences("account_upload_generation", Context.MODE_PRIVATE)
        val key = SyncedEpgPlan.accountKey(token)
        // Up to three attempts. Each attempt pushes the generation it read and acknowledges it
        // only if no local save bumped the counter meanwhile. For example, it reads 4, pushes, and
        // the counter is now 5, so it tries again with 5. If the counter has still moved after the
        // third attempt, it gives up.
        repeat(3) { attempt ->
            val generation = preferences.getLong("generation_$key", 0L)
            // The acknowledged value defaults to -1 and the generation to 0, so an account that
            // has never been acknowledged still gets one push.
            if (generation == preferences.getLong("acknowledged_$key", -1L)) return
            status.value = "Syncing account..."
            try {
                push(context, session.token)
                val current = getUploadGeneration(context)
                if (current == generation) {
                    preferences.edit().putLong("acknowledged_$key", generation).commit()
                    status.value = "Synced to your account"
                    requestRefresh()
                    return
                }
                if (attempt < 2) return@repeat
                throw LocalAccountEditDuringSync()
            } catch (error: LocalAccountEditDuringSync) {
                if (attempt >= 2) { DiagnosticLog.log("sync", 30, "account upload failed type=${error.describe()}", "sync"); status.value = "Saved locally. Account sync will retry."; throw error }
            } catch (error: Exception) {
                DiagnosticLog.log("sync", 30, "account upload failed type=${error.describe()}", "sync")
                status.value = "Saved locally. Account sync will retry."
                throw error
            }
        }
    }
}
