/*
 * Runs an expiry maintenance pass and keeps it scheduled once a day as unique periodic work.
 * doWork calls runMaintenance with a 2-second delay and SyncBusyCheck as the busy test.
 * runMaintenance builds an ExpiryMaintenance from this worker, that test and that delay, runs it
 * on the IO dispatcher and returns its result. Scheduling goes through schedule, which enqueues
 * periodicRequest under WORK_NAME.
 */
package tv.mitalin.iptv.data.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import epg.sync.ExpiryMaintenance
import epg.sync.SyncBusyCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EpgMaintenanceWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    /**
     * The busy test and delay are handed to the pass unchanged, so a caller can supply its own
     * instead of the doWork values.
     */
    suspend fun runMaintenance(delayMs: Long, isBusy: () -> Boolean): Result {
        return withContext(Dispatchers.IO) {
            with(ExpiryMaintenance(this@EpgMaintenanceWorker, isBusy, delayMs)) { run() } as Result
        }
    }

    override suspend fun doWork(): Result {
        return runMaintenance(2_000L, SyncBusyCheck)
    }

    companion object {
        /**
         * Changing this name leaves work queued under the old name in place, so both passes would
         * then run.
         */
        const val WORK_NAME = "epg_expiry_maintenance_v2"

        /** Daily expiry pass whose first run starts [initialDelayMinutes] from now. */
        fun periodicRequest(initialDelayMinutes: Long): PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(EpgMaintenanceWorker::class.java, 24, TimeUnit.HOURS)
                .setInitialDelay(initialDelayMinutes, TimeUnit.MINUTES)
                .build()

        /** Keeps the daily pass scheduled; [replace] moves its next run [initialDelayMinutes] out. */
        fun schedule(context: Context, initialDelayMinutes: Long, replace: Boolean) {
            // With KEEP, this request is ignored if work under WORK_NAME already exists, so
            // initialDelayMinutes only counts on the first enqueue. UPDATE applies the new request
            // to the existing work.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                if (replace) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP,
                periodicRequest(initialDelayMinutes)
            )
        }
    }
}
