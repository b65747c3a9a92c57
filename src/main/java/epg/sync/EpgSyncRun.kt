/*
 * Turns worker.syncAfterDelay(generation) into a coroutine block for async and ignores the given
 * scope; its result becomes the worker's result.
 */
package epg.sync

import androidx.work.ListenableWorker
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.worker.EpgSyncWorker

class EpgSyncRun(private val worker: EpgSyncWorker, private val generation: Long) : suspend (CoroutineScope) -> ListenableWorker.Result {
  override suspend fun invoke(scope: CoroutineScope) = worker.syncAfterDelay(generation)
}
