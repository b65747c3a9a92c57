/*
 * Saves a playlist chosen on the login screen, then waits for its first refresh before leaving the
 * screen. savePlaylistSource writes the connection details to preferences with the password
 * encrypted, inserts the playlist on the IO dispatcher, and stores its per-playlist settings. It
 * then schedules the refresh and EPG work and may record an account-sync change. It finishes at
 * once for a type 0 playlist without Live TV. Otherwise it gives the same done and receiver refs
 * to a broadcast receiver and to an observer of the unique refresh work. unregisterAndFinish uses
 * the BooleanRef so completion happens once, and uses the ObjectRef to find the receiver to drop.
 */
package app.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.work.WorkManager
import app.epg2.FunctionObserverAdapter
import app.kotlin.SupportUtils
import app.kotlin.SyncCoordinator
import app.remote.SettingsActionHandler
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ParseResult
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.SyncedEpgPlan
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.login.LoginActivity

/**
 * Saves a first playlist from the login screen (see [savePlaylistSource]) as a coroutine block.
 */
class PlaylistSaveTask(
    private val activity: LoginActivity,
    private val entity: PlaylistEntity,
    private val includeLive: Boolean,
    private val includeVod: Boolean,
    private val parseResult: ParseResult?,
    private val onDone: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Forwards the constructor arguments unchanged. The scope it is given is the one later handed
     * to the receiver and to the work observer.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        activity.savePlaylistSource(scope, entity, includeLive, includeVod, parseResult, onDone)

    /**
     * Exposes the top-level function as a static member for Java callers, with identical
     * behaviour.
     */
    companion object {
        // Runs only once: drops the refresh receiver, reports completion and leaves the login screen.
        @JvmStatic
        fun unregisterAndFinish(done: Ref.BooleanRef, receiver: Ref.ObjectRef<*>, onDone: () -> Unit, activity: LoginActivity) =
            app.login.unregisterAndFinish(done, receiver, onDone, activity)
    }
}

// Runs only once: drops the refresh receiver, reports completion and leaves the login screen.
fun unregisterAndFinish(done: Ref.BooleanRef, receiver: Ref.ObjectRef<*>, onDone: () -> Unit, activity: LoginActivity) {
    // The flag is set before any side effect, so any later call with the same ref does nothing.
    if (!done.element) {
        done.element = true
        (receiver.element as? BroadcastReceiver)?.let { r -> runCatching { activity.unregisterReceiver(r) } }
        (receiver as Ref.ObjectRef<Any?>).element = null
        // onDone runs even while the activity is finishing. Only the navigation below is guarded.
        onDone()
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.navigateNext()
        }
    }
}

/**
 * Suspends only for the database insert and runs everything else in the caller's context.
 * LiveData.observe at the end requires the main thread, so the caller must be on it.
 */
suspend fun LoginActivity.savePlaylistSource(
    scope: CoroutineScope,
    entity: PlaylistEntity,
    includeLive: Boolean,
    includeVod: Boolean,
    playlistSettingsOverride: ParseResult?,
    onDone: () -> Unit
) {
    val accountPrefs = prefsManager
    // apply writes asynchronously. The stored password is the SecureStringStore ciphertext, not
    // the plain entity value.
    accountPrefs.preferences.edit()
        .putString("server_url", entity.serverUrl)
        .putString("username", entity.username)
        .putString("password", SecureStringStore.encrypt(accountPrefs.context, entity.password))
        .putInt("playlist_type", entity.type)
        .putString("epg_url", entity.epgUrl)
        .apply()

    val db = AppDatabase.getInstance(this)
    // The returned id keys every later step: settings, the parse-result hand-off, refresh
    // scheduling, the sync entry and the unique work name.
    val playlistId = withContext(Dispatchers.IO) {
        SavePlaylistCoroutine(entity, this@savePlaylistSource, db).invoke()
    }

    val stalkerManager = PlaylistSettingsStore(this)
    // The Live TV and VOD choices apply only to type 0 (Xtream).
    if (entity.type == 0) {
        // These are two separate updates. Each one copies the current settings and changes a
        // single flag.
        stalkerManager.updateSettings(playlistId) { 
            it.copy(includeLive = includeLive)
        }
        stalkerManager.updateSettings(playlistId) {
            it.copy(includeVod = includeVod)
        }
    }

    if (playlistSettingsOverride != null) {
        // The pre-parsed result is put into the worker's shared map only for an id above 0.
        if (playlistId > 0L) {
            PlaylistRefreshWorker.parseResults[playlistId] = playlistSettingsOverride
        }
    }

    // The settings are read after the type 0 updates above, so the interval comes from the stored
    // settings for this id.
    SyncCoordinator.schedulePlaylistRefresh(
        stalkerManager.getSettings(playlistId).updateIntervalHours,
        playlistId,
        this@savePlaylistSource,
        false
    )
    SyncCoordinator.enqueuePlaylistRefreshWithDefaults(
        this@savePlaylistSource,
        playlistId
    )

    if (prefsManager.isAccountWebSyncEnabled()) {
        // A missing session gives a blank email.
        val account = AccountSessionStore(this).readSession()?.email.orEmpty()
        val accountKey = account.trim().lowercase(Locale.ROOT)
        val sp = getSharedPreferences("account_sync_" + SyncedEpgPlan.hashKey(accountKey), Context.MODE_PRIVATE)
        
        // Each save gets a fresh UUID under addition_<id>. commit writes synchronously, so the
        // entry is on disk before saveAccountChange runs.
        val changeId = UUID.randomUUID().toString()
        sp.edit()
            .putString("addition_$playlistId", changeId)
            .commit()

        AccountSyncManager.saveAccountChange(applicationContext)
    }

    SupportUtils.initialized = false
    SyncCoordinator.scheduleEpgBulkSync(2, this, false)

    // These refs are shared by unregisterAndFinish, the broadcast receiver, the work observer and
    // the destroy observer.
    val done = Ref.BooleanRef()
    val receiver = Ref.ObjectRef<BroadcastReceiver?>()

    // A type 0 playlist without Live TV has no channel refresh to wait for, so the screen
    // finishes at once.
    if (entity.type == 0 && !includeLive) {
        unregisterAndFinish(done, receiver, onDone, this)
        return
    }

    // The receiver gets the same refs, scope and onDone as the work observer created below.
    val playlistReceiver = PlaylistChangeReceiver(playlistId, done, receiver, onDone, this, scope, 0)
    // The receiver is stored before registration, so the destroy observer and unregisterAndFinish
    // can both reach it.
    receiver.element = playlistReceiver
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
    ContextCompat.registerReceiver(
        this@savePlaylistSource,
        playlistReceiver,
        IntentFilter("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE"),
        ContextCompat.RECEIVER_NOT_EXPORTED
    )

    // If the screen is destroyed before either path fires, the receiver is dropped here.
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws when
            // unregisterAndFinish has already removed the receiver.
            receiver.element?.let { r -> runCatching { unregisterReceiver(r) } }
            receiver.element = null
        }
    })

    val wm = WorkManager.getInstance(this)
    // The unique work name includes the id, so a playlist with id 7 is watched under
    // playlist_refresh_7_now.
    val nowInfo = wm.getWorkInfosForUniqueWorkLiveData("playlist_refresh_${playlistId}_now")

    val finishOnRefresh = SettingsActionHandler(done, receiver, onDone, this@savePlaylistSource, scope, 3)
    // The activity is the lifecycle owner, so updates stop once it is destroyed.
    nowInfo.observe(this, FunctionObserverAdapter({ states -> finishOnRefresh.invoke(states); Unit }, 0))
}
