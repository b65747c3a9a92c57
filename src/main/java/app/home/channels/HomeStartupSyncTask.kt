/*
 * Runs a staged startup sequence on the home activity: it waits until the activity is resumed,
 * schedules the periodic EPG sync, then, if a stored session exists, runs the initial load and
 * guide refresh on the IO dispatcher before rebuilding the time header and channel list. Fixed
 * delays then space out the later steps: the bulk EPG check, a separately launched playlist
 * refresh and the dedup enqueue. Session-step failures are logged and ignored, while cancellation
 * is rethrown.
 */
package app.home.channels

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.kotlin.SupportUtils
import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.worker.EpgDedupWorker
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Deferred startup work of the home screen.
 *
 * Waits until the activity is resumed, schedules the periodic EPG sync,
 * refreshes the account session if one exists, schedules a bulk EPG sync
 * when needed and finally enqueues the one-time EPG dedup worker.
 */
class HomeStartupSyncTask(private val activity: TvHomeActivity) {

    suspend fun run() {
        delay(350)
        // Polls every 250 ms, using the ordering of Lifecycle.State, so any state below RESUMED
        // keeps waiting.
        while (activity.lifecycle.currentState < Lifecycle.State.RESUMED) {
            delay(250)
        }

        val settings = EpgSettingsStore(activity)
        val interval = settings.getUpdateIntervalHours()
        SyncCoordinator.scheduleEpgSync(interval, activity, false)

        // The cast expects channelFlow to hold an AccountSessionStore, and it sits outside the try
        // block, so a failed cast is not caught here.
        val session = (activity.channelFlow.value as AccountSessionStore).readSession()

        if (session != null) {
            try {
                val channelNamerSuccess = withContext(Dispatchers.IO) {
                    // Only an explicit true counts; false or null skips the guide refresh and the
                    // channel reload.
                    activity.initialLoad() == true
                }
                if (channelNamerSuccess) {
                    withContext(Dispatchers.IO) {
                        activity.refreshGuide(session)
                    }
                    activity.buildTimeHeader()
                    activity.loadChannels()
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not swallowed by the generic
                // handler below.
                throw e
            } catch (e: Exception) {
                Log.w("HomeStartup", "Deferred account sync failed", e)
            }
        }

        delay(1500)

        val now = System.currentTimeMillis() / 1000
        // A null count is treated as 0, which fails the check and leads to a bulk sync.
        val epgCheckPassed = withContext(Dispatchers.IO) {
            (AppDatabase.getInstance(activity).epgDao().hasActiveProgrammes(now) ?: 0) > 0
        }

        val forceFull = settings.prefs.getBoolean("update_on_app_start", false)
        if (!epgCheckPassed || forceFull) {
            SyncCoordinator.scheduleEpgBulkSync(2, activity, false)
        }
        delay(3_000)

        activity.lifecycleScope.launch {
            // Launched separately in the lifecycle scope, so this task does not wait for the
            // refresh.
            PlaylistRefreshCoroutine(activity)()
        }
        delay(3_000)

        // One-time EPG dedup, skipped once it has been recorded as done
        if (!SupportUtils.initialized) {
            val prefs = activity.getSharedPreferences("epg_maintenance_prefs", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("epg_dedup_v1_done", false)) {
                val request = OneTimeWorkRequestBuilder<EpgDedupWorker>().build()
                // KEEP leaves an existing unique "epg_dedup" job in place instead of queueing
                // another one.
                WorkManager.getInstance(activity)
                    .enqueueUniqueWork("epg_dedup", ExistingWorkPolicy.KEEP, request)
            }
        }
    }
}
