package tv.mitalin.iptv.data.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import epg.sync.ExpiryMaintenance
import epg.sync.SyncBusyCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EpgMaintenanceWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    /**
     * The delay and busy check are parameters, so callers can supply their own instead of the
     * defaults below.
     */
    suspend fun runMaintenance(delayMs: Long, isBusy: () -> Boolean): Result {
        return withContext(Dispatchers.IO) { ExpiryMaintenance(this@EpgMaintenanceWorker, isBusy, delayMs) }
    }

    override suspend fun doWork(): Result {
        // Scheduled runs use a 2,000 ms delay and the shared sync busy check.
        return runMaintenance(2_000L, SyncBusyCheck.instance)
    }
}
