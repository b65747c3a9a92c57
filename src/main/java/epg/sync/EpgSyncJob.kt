/*
 * Runs the sync as a lazily started child coroutine and publishes it on the worker and as
 * EpgSyncWorker.instance before it starts. Afterwards it clears these references, requests an FTS
 * index build and, when no sync scope is active, schedules maintenance.
 */
package epg.sync

import androidx.work.ListenableWorker
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import tv.mitalin.iptv.data.db.EpgSearchQueries
import tv.mitalin.iptv.data.worker.EpgMaintenanceWorker
import tv.mitalin.iptv.data.worker.EpgSyncWorker

class EpgSyncJob(private val worker: EpgSyncWorker, private val generation: Long) : suspend (CoroutineScope) -> ListenableWorker.Result {
  override suspend fun invoke(scope: CoroutineScope): ListenableWorker.Result {
    val job = coroutineContext.job
    // LAZY start lets worker.running be set before syncAfterDelay begins.
    val running = scope.async(start = CoroutineStart.LAZY, block = EpgSyncRun(worker, generation))
    worker.running = running
    EpgSyncWorker.instance = worker
    try {
      running.start()
      return running.await()
    } catch (e: CancellationException) {
      // A cancelled sync counts as success while the worker flag is set and the outer job is still alive.
      if (!worker.active || !job.isActive) throw e
      return ListenableWorker.Result.success()
    }
    finally {
      worker.running = null
      // Another worker may have replaced the instance meanwhile; only this worker's own reference
      // is cleared.
      if (EpgSyncWorker.instance === worker) {
        EpgSyncWorker.instance = null
      }
      EpgSearchQueries.ensureFtsIndexAsync(worker.applicationContext)
      if (!EpgSyncWorker.syncScope.isActive()) {
        // Scheduling failures are swallowed, so they cannot replace the job's result or exception.
        runCatching { EpgMaintenanceWorker.schedule(worker.applicationContext, 2L, true) }
      }
    }
  }
}
