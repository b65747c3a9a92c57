package app.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.core.app.f_2
import app.epg2.FunctionObserverAdapter
import app.kotlin.SupportUtils
import app.kotlin.SyncCoordinator
import app.remote.SettingsActionHandler
import j1.M_2
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import m0.r_2
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager2
import tv.mitalin.iptv.data.ParseResult
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.ShortHasher
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.login.LoginActivity

// Runs only once: drops the refresh receiver, reports completion and leaves the login screen.
fun unregisterAndFinish(done: Ref.BooleanRef, receiver: Ref.ObjectRef<BroadcastReceiver?>, onDone: () -> Unit, activity: LoginActivity) {
    // The done flag makes this run once even if both the refresh receiver and the "now" observer
    // fire.
    if (!done.element) {
        done.element = true
        // unregisterReceiver throws if the receiver was never registered or was already removed,
        // so runCatching swallows that.
        receiver.element?.let { r -> runCatching { activity.unregisterReceiver(r) } }
        receiver.element = null
        onDone()
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.navigateNext()
        }
    }
}

suspend fun LoginActivity.savePlaylistSource(
    scope: CoroutineScope,
    entity: PlaylistEntity,
    skipReplaceConfirmation: Boolean,
    captureStalkerLogs: Boolean,
    playlistSettingsOverride: ParseResult?,
    onDone: () -> Unit
) {
    val accountPrefs = prefsManager
    // Only the password is encrypted before it is stored. apply() writes in the background.
    accountPrefs.preferences.edit()
        .putString("server_url", entity.serverUrl)
        .putString("username", entity.username)
        .putString("password", SecureStringStore.encrypt(accountPrefs.context, entity.password))
        .putInt("playlist_type", entity.type)
        .putString("epg_url", entity.epgUrl)
        .apply()

    val db = AppDatabase.getInstance(this)
    // Every later step is keyed by this playlistId.
    val playlistId = withContext(M_2.b) {
        savePlaylist(entity, this@savePlaylistSource, db)
    }

    val stalkerManager = PlaylistSettingsStore(this)
    // These settings apply only to type 0. The replace-confirmation flag is the inverse of
    // skipReplaceConfirmation.
    if (entity.type == 0) {
        stalkerManager.updateSettings(playlistId) { 
            it.copy(replaceConfirmationEnabled = !skipReplaceConfirmation)
        }
        stalkerManager.updateSettings(playlistId) {
            it.copy(captureStalkerLogsEnabled = captureStalkerLogs)
        }
    }

    if (playlistSettingsOverride != null) {
        // An override is queued in pendingParseResults only for ids above 0.
        if (playlistId > 0L) {
            PlaylistRefreshWorker.pendingParseResults[playlistId] = playlistSettingsOverride
        }
    }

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
        val account = AccountSessionStore(this).readSession()?.email.orEmpty()
        // Trimming and lowercasing with Locale.ROOT maps the same email, in any case, to one prefs
        // file.
        val accountKey = account.trim().lowercase(Locale.ROOT)
        val sp = getSharedPreferences("account_sync_" + ShortHasher.hash(accountKey), Context.MODE_PRIVATE)
        
        // Each save gets a fresh id. Saving the same playlist again overwrites its "addition_"
        // entry.
        val changeId = UUID.randomUUID().toString()
        // commit() writes synchronously, so the entry is stored before saveAccountChange runs.
        sp.edit()
            .putString("addition_$playlistId", changeId)
            .commit()

        AccountSyncManager2.saveAccountChange(applicationContext)
    }

    SupportUtils.initialized = false
    SyncCoordinator.scheduleEpgBulkSync(2, this, false)

    val done = Ref.BooleanRef()
    val receiver = Ref.ObjectRef<BroadcastReceiver?>()

    // With type 0 and confirmation not skipped, the screen finishes at once without waiting for a
    // refresh.
    if (entity.type == 0 && !skipReplaceConfirmation) {
        unregisterAndFinish(done, receiver, onDone, this)
        return
    }

    val playlistReceiver = PlaylistChangeReceiver(playlistId, done, receiver, onDone, this, scope)
    // The receiver is stored here so unregisterAndFinish can drop it later.
    receiver.element = playlistReceiver
    f_2.h(
        this@savePlaylistSource,
        playlistReceiver,
        IntentFilter("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE")
    )

    val wm = r_2.l0(this)
    val nowInfo = wm.n0("playlist_refresh_${playlistId}_now")

    // The observer gets the same done and receiver refs, so whichever path fires first finishes
    // the screen.
    nowInfo.observe(this, FunctionObserverAdapter(SettingsActionHandler(done, receiver, onDone, this@savePlaylistSource, scope)))
}
