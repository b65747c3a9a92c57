/*
 * Decides whether a guide sync worker run goes ahead, retries or finishes early, then runs
 * EpgSyncJob while holding two locks. Stale generations, a set SupportUtils.initialized flag and
 * busy states end the run before any lock is taken.
 */
package epg.sync

import android.content.Context
import androidx.work.ListenableWorker
import app.kotlin.SupportUtils
import app.kotlin.SyncCoordinator
import app.search.SearchTimingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.worker.EpgSyncWorker

class EpgSyncDoWork(private val worker: EpgSyncWorker) : suspend (CoroutineScope) -> ListenableWorker.Result {
  override suspend fun invoke(scope: CoroutineScope): ListenableWorker.Result {
    if (SupportUtils.initialized) return ListenableWorker.Result.success()
    val prefs = worker.applicationContext.getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)
    // When the input has no generation, the stored one is used, so the run counts as current.
    val requestGeneration = worker.inputData.getLong("request_generation", prefs.getLong("request_generation", 0L))
    // Outdated request: a newer generation has been scheduled since.
    if (requestGeneration != prefs.getLong("request_generation", 0L)) {
      return ListenableWorker.Result.success()
    }
    val isManual = worker.inputData.getBoolean("manual", false)
    if (!isManual && SyncCoordinator.isAppReady()) {
      return ListenableWorker.Result.retry()
    }
    // Automatic runs back off while search was recently active, but only for attempts 0 to 2; from
    // the fourth attempt on they proceed.
    if (!isManual && SearchTimingState.isRecentlyActive() && worker.runAttemptCount < 3) {
      return ListenableWorker.Result.retry()
    }
    val gate = EpgSyncWorker.syncScope
    return if (gate.isActive() || !gate.gate.tryLock()) {
      // When the gate is busy but no sync is active, an existing worker instance and a playlist_id
      // above 0 hand the work to a bulk sync instead of retrying.
      if (gate.isActive() || EpgSyncWorker.instance == null || worker.inputData.getLong("playlist_id", -1L) <= 0L) {
        ListenableWorker.Result.retry()
      } else {
        SyncCoordinator.scheduleEpgBulkSync(2, worker.applicationContext, false)
        ListenableWorker.Result.success()
      }
    } else if (!AccountSyncManager.mutex.tryLock()) {
      gate.gate.unlock()
      ListenableWorker.Result.retry()
    } else {
      try {
        coroutineScope(EpgSyncJob(worker, requestGeneration))
      } finally {
        AccountSyncManager.mutex.unlock()
        gate.gate.unlock()
      }
    }
  }
}
