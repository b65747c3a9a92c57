/*
 * Background job that hands its work to an EpgDedupRunner built around this worker, on the IO
 * dispatcher, and reports that runner's outcome.
 */
package tv.mitalin.iptv.data.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import epg.sync.EpgDedupRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EpgDedupWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Inside with, run() resolves to the runner's own member, and its value is cast to the
        // worker Result.
        with(EpgDedupRunner(this@EpgDedupWorker)) { run() } as Result
    }
}
