package app.kotlin

import android.content.Context
import androidx.work.OneTimeWorkRequest
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.worker.EpgSyncWorker

/** Shared static entry points for the background sync jobs; the guide members delegate to EpgSyncWorker. */
class SyncCoordinator {
    companion object {
        /** Queues a guide update for every playlist after [delaySeconds]; manual runs skip the deferral checks. */
        @JvmStatic
        fun scheduleEpgBulkSync(delaySeconds: Int, context: Context, manual: Boolean) =
            EpgSyncWorker.scheduleEpgBulkSync(delaySeconds, context, manual)

        /** Schedules the periodic guide update every [intervalHours]. */
        @JvmStatic
        fun scheduleEpgSync(intervalHours: Int, context: Context, replace: Boolean) =
            EpgSyncWorker.schedule(intervalHours, context, replace)

        @JvmStatic
        fun buildEpgRefreshRequest(context: Context, playlistId: Long): OneTimeWorkRequest =
            EpgSyncWorker.buildRefreshRequest(context, playlistId)

        /** Drops queued guide updates and stops the running one. */
        @JvmStatic
        fun cancelEpgUpdate(context: Context) = EpgSyncWorker.cancelUpdates(context)

        @JvmStatic
        fun cancelEpgRequests(context: Context) = EpgSyncWorker.cancelUpdates(context)

        @JvmStatic
        fun cancelRunningEpgWorker() {
            EpgSyncWorker.instance?.running?.cancel()
        }

        /**
         * True while the app is on screen: automatic guide updates wait, and running ones pace
         * their writes, so they do not compete with the UI.
         */
        @JvmStatic
        fun isAppReady(): Boolean = IptvApplication.isInForeground
    }
}
