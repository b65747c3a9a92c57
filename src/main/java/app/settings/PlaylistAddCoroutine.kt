/*
 * Finishes adding a playlist from the settings hub. It saves the playlist on the IO dispatcher to
 * get its id, stores per-playlist flags, schedules refreshes, links the playlist to the active
 * profile and writes account-sync markers. It then waits for the first refresh to end, which is
 * either the PLAYLIST_REFRESH_COMPLETE broadcast or the unique work reaching a finished state, and
 * completes through unregisterAndNotify. A shared BooleanRef makes that completion run once,
 * whichever signal arrives first. A lifecycle observer unregisters the receiver if the activity is
 * destroyed before then.
 */
package app.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.kotlin.SyncCoordinator
import app.home.channels.FunctionObserverAdapter
import app.login.PlaylistChangeReceiver
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.ParseResult
import tv.mitalin.iptv.data.ProfileStore
import tv.mitalin.iptv.data.SyncedEpgPlan
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class PlaylistAddCoroutine(
    val activity: SettingsHubActivity,
    val playlist: PlaylistEntity,
    val autoUpdate: Boolean,
    val epgUpdate: Boolean,
    val refreshWorker: ParseResult?,
    val appContext: Context,
    val onDone: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.onSettingsChanged()
        // Save the playlist off the main thread; the result is its id.
        val id = withContext(Dispatchers.IO) { encryptPlaylist(activity, appContext, playlist) as Long }
        if (playlist.type == 0) {
            // Two separate updates: includeLive takes autoUpdate and includeVod takes epgUpdate,
            // and both apply only to type-0 playlists.
            activity.playlistSettings.updateSettings(id) { it.copy(includeLive = autoUpdate) }
            activity.playlistSettings.updateSettings(id) { it.copy(includeVod = epgUpdate) }
        }
        // The parse result reaches the refresh worker through its shared map keyed by playlist id;
        // ids of 0 or below are skipped.
        if (refreshWorker != null && id > 0L) PlaylistRefreshWorker.parseResults[id] = refreshWorker
        // The interval is read from the settings just updated, so it reflects them.
        SyncCoordinator.schedulePlaylistRefresh(
            activity.playlistSettings.getSettings(id).updateIntervalHours, id, appContext, false
        )
        val activeProfile = activity.profileManager.activeProfile
        val profileStore = ProfileStore(appContext)
        val linked = profileStore.loadPlaylists(activeProfile)
        // A profile with no linked playlists is left unchanged; the id is appended only when a
        // list exists without it, so it is never added twice.
        if (linked.isNotEmpty() && id !in linked) {
            profileStore.savePlaylists(activeProfile, linked + id)
            if (activity.prefsManager.isAccountSyncEnabled()) {
                // The email is trimmed and lower-cased, so spacing or case differences map to the
                // same preferences file.
                val accountKey = (AccountSessionStore(appContext).readSession()?.email ?: "")
                    .trim().lowercase(Locale.ROOT)
                val prefs = appContext.getSharedPreferences(
                    "account_sync_" + SyncedEpgPlan.hashKey(accountKey), Context.MODE_PRIVATE
                )
                // Record the playlist joining the active profile for account sync.
                if (activeProfile.isNotBlank()) {
                    prefs.edit()
                        .putString("profile_add_${SyncedEpgPlan.hashKey(activeProfile)}_$id", activeProfile)
                        .commit()
                }
            }
        }
        // This marker is written whenever account sync is on, whether or not the profile link
        // changed.
        if (activity.prefsManager.isAccountSyncEnabled()) {
            val accountKey = (AccountSessionStore(appContext).readSession()?.email ?: "")
                .trim().lowercase(Locale.ROOT)
            val prefs = appContext.getSharedPreferences(
                "account_sync_" + SyncedEpgPlan.hashKey(accountKey), Context.MODE_PRIVATE
            )
            // Tag the added playlist with a fresh id for account sync.
            prefs.edit().putString("addition_$id", UUID.randomUUID().toString()).commit()
        }
        SyncCoordinator.enqueuePlaylistRefreshWithDefaults(appContext, id)

        // The EPG bulk sync runs unless update_on_playlist_change has been set false; it defaults
        // to on.
        if (activity.epgSettings.prefs.getBoolean("update_on_playlist_change", true)) {
            SyncCoordinator.scheduleEpgBulkSync(2, appContext, false)
        }

        // The steps below need a live activity, so a finishing or destroyed one stops here and
        // onDone is not called.
        if (activity.isFinishing || activity.isDestroyed) return

        val done = Ref.BooleanRef()
        val receiverRef = Ref.ObjectRef<BroadcastReceiver?>()
        // A type-0 playlist without autoUpdate does not wait for a refresh and completes
        // immediately.
        if (playlist.type == 0 && !autoUpdate) {
            unregisterAndNotify(done, receiverRef, onDone, activity)
            return
        }

        // Finish when either the refresh broadcast arrives or the refresh work reports back.
        val receiver = PlaylistChangeReceiver(id, done, receiverRef, onDone, activity, scope, 1)
        // The ref is filled before registering, so unregisterAndNotify and the onDestroy observer
        // can both reach the receiver.
        receiverRef.element = receiver
        ContextCompat.registerReceiver(activity, receiver, IntentFilter("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Release the receiver with the activity if the refresh has not finished by then.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                receiverRef.element?.let { runCatching { activity.unregisterReceiver(it) } }
                receiverRef.element = null
            }
        })
        // The LiveData is observed with the activity as owner, so observation stops when the
        // activity is destroyed.
        WorkManager.getInstance(appContext)
            .getWorkInfosForUniqueWorkLiveData("playlist_refresh_${id}_now")
            .observe(
                activity,
                FunctionObserverAdapter(1) { infos ->
                    // The first refresh ending (done, failed or cancelled) also completes the add.
                    if ((infos as List<*>?)?.any { (it as WorkInfo).state.isFinished } == true) {
                        unregisterAndNotify(done, receiverRef, onDone, activity)
                    }
                }
            )
    }

    companion object {
        /** Runs once: unregisters the refresh receiver, reports completion and restores the add-playlist entry. */
        @JvmStatic
        fun unregisterAndNotify(
            done: Ref.BooleanRef,
            receiverRef: Ref.ObjectRef<BroadcastReceiver?>,
            onDone: () -> Unit,
            activity: SettingsHubActivity
        ) {
            // If both signals arrive, the done flag makes the second call do nothing, so onDone
            // runs once.
            if (!done.element) {
                done.element = true
                val receiver = receiverRef.element
                if (receiver != null) {
                    // Errors from unregistering are ignored.
                    runCatching { activity.unregisterReceiver(receiver) }
                }
                receiverRef.element = null
                onDone()
                // Focus returns to the add row only while the activity is still alive.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.focusRow("playlist:add")
                }
            }
        }
    }
}
