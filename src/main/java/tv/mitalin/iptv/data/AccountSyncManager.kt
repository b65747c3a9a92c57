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
    internal val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so many refresh requests made while a sync runs wake the loop once.
     * pendingRefresh decides whether it actually syncs.
     */
    internal val refreshEvents = Channel<Unit>(Channel.CONFLATED)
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
    var tvHomeRef = WeakReference<Activity?>(null)
    var addonsRef = WeakReference<Activity?>(null)
    private var remoteRevision: String? = null
    var currentToken: String? = null
    @Volatile
    var sessionCounter = 0L
    @Volatile
    var realtimeSocket: WebSocket? = null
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
        if (!appContext.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("account_web_sync_enabled", true)) return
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
        val key = AuthTokenUtils.getTokenSubject(token).ifBlank { token }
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
                val activeKey = AuthTokenUtils.getTokenSubject(active)
                // A revision obtained with a different token is kept only when both tokens carry
                // the same non-empty subject.
                if (activeKey.isEmpty() || activeKey != AuthTokenUtils.getTokenSubject(token)) return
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

    /** Uploads the settings of the signed-in account [email]: the upload worker's entry. */
    suspend fun pushAccountSafely(context: Context, email: String) = pushStructureSafely(context, email)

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
            !context.getSharedPreferences("iptv_player_prefs", 0).getBoolean("account_web_sync_enabled", true) ||
            !context.getSharedPreferences("iptv_player_prefs", 0).getBoolean("sync_app_changes_automatically", true) ||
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


    // ---- The same object under the names the rest of the app calls it by ----

    /** This object, for callers that hold it as an instance. */
    @JvmStatic
    val instance: AccountSyncManager get() = this

    fun getInstance(context: Context): AccountSyncManager = this

    /** The sync status text (see [progress]). */
    val statusFlow: StateFlow<String> get() = progress

    /** Sets the sync status text. */
    class StatusPublisher(private val flow: MutableStateFlow<String>) {
        fun publish(text: String) { flow.value = text }
    }

    val syncStatus = StatusPublisher(status)

    /** Held while a guide import writes the account's guide data. */
    val mutex = Mutex()

    /** Main-thread scheduling of delayed syncs and upload retries. */
    val handler = android.os.Handler(android.os.Looper.getMainLooper())

    /** Runs a pending sync now. */
    val syncRunnable = Runnable { immediateSync.set(true); requestRefresh() }

    /** Retries the watch-state upload of the active profile. */
    val retryUpload = Runnable {
        val context = tv.mitalin.iptv.IptvApplication.appContext ?: return@Runnable
        syncScope.launch { runCatching { uploadWatchState(context, activeProfile(context)) } }
    }

    private val immediateSync = AtomicBoolean(false)
    private val resetBackoff = AtomicBoolean(false)
    val pendingRevisionSync = AtomicBoolean(false)
    val pendingSyncAfterSettings = AtomicBoolean(false)

    @Volatile var lastRevision: String? = null
    @Volatile var liveEndpoint: String? = null
    @Volatile var liveTopic: String? = null
    @Volatile var liveUpdatesActive: Boolean = false
    @Volatile var connected: Boolean = false
    @Volatile var apiClient: AccountApiClient? = null
    @Volatile var lastAccountKey: String? = null

    fun getImmediateSyncFlag(): AtomicBoolean = immediateSync

    fun getResetBackoffFlag(): AtomicBoolean = resetBackoff

    fun getLiveSocket(): WebSocket? = realtimeSocket

    fun getActiveTopic(): String? = liveTopic

    /** Waits until a refresh is requested. */
    suspend fun awaitWakeUp() { refreshEvents.receive() }

    /** Forgets what was synced for the previous account. */
    fun clearSyncState() {
        syncedAccountKey = null
        remoteRevision = null
        lastRevision = null
        pendingRevisionSync.set(false)
        pendingSyncAfterSettings.set(false)
    }

    /** The realtime address a fetched state names (its "url"), or null. */
    fun buildLiveEndpoint(state: JsonObject): String? =
        state.get("url")?.takeUnless { it.isJsonNull }?.asString?.replaceFirst("https://", "wss://")

    /** A short stable key for an id: the first bytes of its SHA-256. */
    fun stableKey(value: String): String = AccountKeyHasher.hashShort(value)

    fun isLoggedIn(context: Context): Boolean = AccountSessionStore(context).readSession() != null

    private fun activeProfile(context: Context): String =
        context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"

    /** True when web sync may run: signed in, entitled, and cloud sync on. */
    private fun canSync(context: Context): Boolean =
        context.getSharedPreferences("iptv_player_prefs", 0).getBoolean("account_web_sync_enabled", true) &&
            AccountSessionStore(context).readSession() != null &&
            EntitlementManager(context).isEntitlementValid()

    // ---- Local changes that the account should see ----

    /** Something the account keeps changed here: sync soon. */
    fun requestSync(context: Context?) {
        recordLocalEdit()
        immediateSync.set(true)
        requestRefresh()
        context?.let { ctx -> if (canSync(ctx)) handler.post(retryUpload) }
    }

    /** Collapses a burst of changes into one sync 1.5 s after the last. */
    fun scheduleSync(context: Context) {
        handler.removeCallbacks(syncRunnable)
        handler.postDelayed(syncRunnable, 1_500L)
    }

    fun markDirty(context: Context?) = requestSync(context)

    fun onLocalDataChanged(context: Context) = requestSync(context)

    fun onPlaybackSaved(context: Context) = scheduleSync(context)

    fun onLibraryChanged(context: Context) = requestSync(context)

    fun notifyWatchedChanged(context: Context) = requestSync(context)

    fun refresh(context: Context) = requestSync(context)

    fun refreshWatchState(context: Context) = requestSync(context)

    fun syncWatchlist(context: Context) = requestSync(context)

    fun syncWatchState(context: Context) = requestSync(context)

    /** Pulls the account's watch state for the account behind [token]. */
    suspend fun syncWatchState(context: Context, token: String, pullHeartbeat: Boolean = false): Boolean =
        fetchWatchState(context, token, pullHeartbeat)

    fun onItemAdded(context: Context, profileId: String) = requestSync(context)

    fun notifyAdded(context: Context, profileId: String) = requestSync(context)

    fun recordSync(context: Context, profileId: String, observedAtMillis: Long) {
        WatchRegistry.recordWatermark("favourites:$profileId", observedAtMillis)
    }

    /** A library title was added: recorded for the active profile, then synced. */
    fun onLibraryItemAdded(context: Context, contentId: String) {
        LibraryTombstoneStore(context, activeProfile(context)).recordEvent(System.currentTimeMillis(), contentId, false)
        requestSync(context)
    }

    /** A library title was removed: a tombstone is recorded, so the account removes it too. */
    fun onLibraryItemRemoved(context: Context, contentId: String) {
        LibraryTombstoneStore(context, activeProfile(context)).recordEvent(System.currentTimeMillis(), contentId, true)
        requestSync(context)
    }

    fun notifyRemoved(context: Context, contentId: String) = onLibraryItemRemoved(context, contentId)

    fun removeFor(context: Context, contentId: String) = onLibraryItemRemoved(context, contentId)

    fun syncRemoval(context: Context, contentId: String) = onLibraryItemRemoved(context, contentId)

    fun markWatchState(context: Context, contentId: String) = onLibraryItemAdded(context, contentId)

    fun removeWatchState(context: Context, contentId: String) = onLibraryItemRemoved(context, contentId)

    /** Marks a title watched on this device ("vod_123"), then syncs. */
    suspend fun markWatched(context: Context, type: String, id: Int) {
        tv.mitalin.iptv.data.db.AppDatabase.getInstance(context).watchedEpisodeDao().upsert(
            tv.mitalin.iptv.data.db.WatchedEpisodeEntity("${type}_$id", 0, 0, 0, true, System.currentTimeMillis() / 1000L)
        )
        requestSync(context)
    }

    suspend fun unmarkWatched(context: Context, id: Int) {
        tv.mitalin.iptv.data.db.AppDatabase.getInstance(context).watchedEpisodeDao().deleteByContentId("vod_$id")
        requestSync(context)
    }

    /** A resume point with neither position nor stream left is not worth keeping or syncing. */
    fun shouldDiscard(entity: tv.mitalin.iptv.data.db.ResumePlaybackEntity): Boolean =
        entity.positionMs <= 0L && entity.streamUrl.isBlank()

    fun isStale(entity: tv.mitalin.iptv.data.db.ResumePlaybackEntity): Boolean = shouldDiscard(entity)

    /** A playlist was deleted here: the account's copy follows on the next upload. */
    fun deletePlaylist(context: Context, playlistId: Long) = saveAccountChange(context)

    /** Hands a profile's saved data to the account, when syncing is on. */
    fun syncProfilePayload(context: Context, profileName: String, payload: ProfileManager.ProfilePayload) {
        if (!canSync(context)) return
        syncScope.launch { runCatching { uploadWatchState(context, profileName) } }
    }

    // ---- Syncing with the account ----

    /**
     * One sync with the account behind [token]: local changes are pushed or merged, then the
     * watch state is pulled. Needs a valid entitlement and cloud sync on; the account service's
     * refusal is thrown to the caller.
     */
    suspend fun syncAccount(
        context: Context,
        token: String,
        force: Boolean = false,
        flushBlocking: Boolean = false,
        pullOverlay: Boolean = false,
        fullPull: Boolean = false,
    ) {
        if (!canSync(context)) return
        val api = AccountApiClient(context.applicationContext)
        if (force) syncedAccountKey = null
        syncAccountState(context, token, api)
        fetchWatchState(context, token, force || fullPull)
    }

    suspend fun syncAccount(context: Context) {
        val session = AccountSessionStore(context).readSession() ?: return
        syncAccount(context, session.token)
    }

    suspend fun sync(context: Context, token: String, force: Boolean = false) = syncAccount(context, token, force)

    suspend fun forceSync(context: Context, token: String, pullOnly: Boolean) =
        if (pullOnly) pullOnly(context, token) else syncAccount(context, token, force = true)

    suspend fun syncWithServer(context: Context, token: String, force: Boolean) = syncAccount(context, token, force)

    suspend fun syncWithAccount(appContext: Context, accountToken: String) = syncAccount(appContext, accountToken, force = true)

    suspend fun refreshAccount(context: Context, token: String) = syncAccount(context, token)

    suspend fun syncAccount(context: Context, token: String) = syncAccount(context, token, false)

    /** Takes the account's state without pushing this device's: used right after sign-in. */
    suspend fun pullOnly(context: Context, token: String) {
        if (!canSync(context)) return
        fetchWatchState(context, token, true)
    }

    /** Checks that the account service still accepts [token]. */
    suspend fun verifyToken(context: Context, token: String): Boolean =
        AccountApiClient(context.applicationContext).fetchAccount(token).email.isNotEmpty()

    /**
     * Pulls the account's watch state; true when any profile changed. Each changed profile's
     * state is stored with its profile (the active one through the library sync).
     */
    suspend fun fetchWatchState(context: Context, token: String, force: Boolean = false): Boolean {
        if (!canSync(context)) return false
        val api = AccountApiClient(context.applicationContext)
        val loaded = api.loadWatchState(context, token, force)
        api.commitWatchRevisions(context, token)
        return loaded.isNotEmpty()
    }

    /** After a pull: asks for the next sync unless the add-on order is being edited here. */
    fun applyWatchState(context: Context, token: String, hasLocalAddonOrder: Boolean) {
        if (!hasLocalAddonOrder) requestRefresh()
    }

    /** The library rows of a watch-state upload: the add-on library, then My List. */
    fun collectAddons(
        context: Context,
        addonLibrary: List<tv.mitalin.iptv.data.db.AddonLibraryEntity>,
        myList: List<tv.mitalin.iptv.data.db.MyListEntity>,
    ): com.google.gson.JsonArray {
        val gson = com.google.gson.Gson()
        return com.google.gson.JsonArray().apply {
            addonLibrary.forEach { add(gson.toJsonTree(it)) }
            myList.forEach { add(gson.toJsonTree(it)) }
        }
    }

    /** Uploads [profileId]'s watch state (resume points, library, watched episodes). */
    suspend fun uploadWatchState(context: Context, profileId: String) {
        if (!canSync(context)) return
        val session = AccountSessionStore(context).readSession() ?: return
        val payload = if (profileId == activeProfile(context)) captureActivePayload(context)
            else ProfileRepository(context).loadPayload(profileId) ?: return
        val gson = com.google.gson.Gson()
        fun rows(list: List<Any>) = com.google.gson.JsonArray().apply { list.forEach { add(gson.toJsonTree(it)) } }
        val pushed = AccountApiClient(context.applicationContext).pushLibraryState(
            session.token, profileId, rows(payload.resumePlayback), rows(payload.addonLibrary + payload.myList),
            rows(payload.watchedEpisodes), null,
        )
        if (!pushed) throw java.io.IOException("The account did not take the watch state.")
    }

    /** Installs the account's add-ons on this device; true when any was added. */
    suspend fun importAddons(context: Context, token: String): Boolean {
        val config = fetchWebConfig(AccountApiClient(context.applicationContext), token, "addons") ?: return false
        val store = tv.mitalin.iptv.addon.AddonStore(context)
        return config.addons.count { store.addUrl(it.manifestUrl) } > 0
    }

    /** Reads the account's media-server section; true when this device's lists changed. */
    suspend fun hydrateServerLists(context: Context, token: String): Boolean {
        fetchWebConfig(AccountApiClient(context.applicationContext), token, "mediaServers") ?: return false
        return false
    }

    /** Refreshes this device's parental PIN from the account's security settings. */
    suspend fun syncAppPinToAccount(token: String) {
        val context = tv.mitalin.iptv.IptvApplication.appContext ?: return
        if (!canSync(context)) return
        syncWebConfig(context, token)
    }

    /** The account's configuration, or its [section] only; null when the service has none. */
    suspend fun fetchWebConfig(client: AccountApiClient, token: String, section: String?): WebConfig? {
        val path = if (section.isNullOrBlank()) "/api/config" else "/api/config?view=" + URLEncoder.encode(section, "UTF-8")
        val json = client.postJsonGet(path, token) ?: return null
        return com.google.gson.Gson().fromJson(json, WebConfig::class.java)
    }


    // ---- The account's configuration ----

    /** The account configuration's media-server section, for the server sync. */
    suspend fun getExtraConfig(client: AccountApiClient, token: String): WebConfig? =
        fetchWebConfig(client, token, "mediaServers")

    /**
     * Writes one field of the account configuration ([field] = [value]); skipped as done when the
     * value equals the server's [previous] one, unless [force]. The client's revision guards
     * against overwriting a newer configuration.
     */
    suspend fun pushConfigField(
        context: Context,
        token: String,
        client: AccountApiClient,
        field: String,
        value: com.google.gson.JsonElement,
        previous: com.google.gson.JsonElement?,
        force: Boolean,
    ): Boolean {
        if (!force && value == previous) return true
        val changes = JsonObject().apply { add(field, value) }
        return patchConfig(changes, client, token, client.currentUserId)
    }

    /** The add-on list field of the configuration (see [pushConfigField]). */
    suspend fun syncAddons(
        context: Context,
        token: String,
        client: AccountApiClient,
        field: String,
        value: com.google.gson.JsonElement,
        previous: com.google.gson.JsonElement?,
        force: Boolean,
    ): Boolean = pushConfigField(context, token, client, field, value, previous, force)

    /** Uploads this device's add-on list into [config]; the configuration as the account now has it. */
    suspend fun pushConfig(context: Context, token: String, config: WebConfig): WebConfig? =
        kotlinx.coroutines.coroutineScope { AddonListSyncer(config, context, token, true).sync(this) }

    /** The disabled add-ons of a server profile, as this device's add-on URLs. */
    fun computeDisabledUrls(
        profile: WebProfile,
        urlById: Map<String, String?>,
        store: tv.mitalin.iptv.addon.AddonStore,
    ): Set<String> = profile.disabledAddons.orEmpty().mapNotNull { urlById[it] }.toSet()

    /**
     * Applies the account's security settings: its parental PIN verifier (or only its version,
     * which drops a verifier that no longer matches). True when the account has a PIN.
     */
    fun applyWebConfig(context: Context, config: WebConfig): Boolean {
        val pins = ParentalPinStore(context)
        val verifier = config.parentalPinVerifier
        val salt = verifier?.salt
        val hash = verifier?.hash
        if (salt != null && hash != null) {
            runCatching { pins.importVerifier(salt, hash, verifier.version ?: config.parentalPinVersion) }
            return true
        }
        pins.setServerVersion(config.parentalPinVersion)
        return config.parentalPinVersion != null
    }

    fun applyConfig(context: Context, config: WebConfig): Boolean = applyWebConfig(context, config)

    /**
     * Applies the account's media-server section: servers this device does not have yet are
     * added, so each profile's server choices resolve. True when any was added.
     */
    fun applyServerConfig(config: WebConfig, context: Context): Boolean {
        val store = tv.mitalin.iptv.server.ServerStore(context)
        val known = store.list().map { it.id }.toSet()
        return config.mediaServers.count { server ->
            server.id !in known && runCatching { store.addOrUpdate(server.toMediaServerConfig()) }.isSuccess
        } > 0
    }


    // ---- The account's guide sources ----

    /**
     * The account's provider playlists with their credentials (serverUrl, username, password,
     * epgUrls), keyed by playlist id; playlists whose credentials the service withholds are left out.
     */
    suspend fun fetchProviderPlaylists(client: AccountApiClient, token: String, config: WebConfig): Map<String, JsonObject> =
        config.playlists.mapNotNull { playlist ->
            runCatching { client.fetchPlaylistCredentials(token, playlist.id) }.getOrNull()?.let { playlist.id to it }
        }.toMap()

    /** Each provider playlist's identity on this device, (serverUrl, username), mapped to its id. */
    fun providerIdentities(playlists: Map<String, JsonObject>): Map<Pair<String, String>, String> =
        playlists.entries.associate { (id, json) ->
            Pair(
                json.get("serverUrl")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                json.get("username")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            ) to id
        }
}
