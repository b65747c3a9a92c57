package tv.mitalin.iptv.data.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.gson.Gson
import epg.sync.ChannelCategoryFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import s1.l

class MediaCategorySyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    /**
     * Category filtering runs on the IO dispatcher, and its Result is the worker's outcome.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) { ChannelCategoryFilter(this@MediaCategorySyncWorker) }

    companion object {
        /**
         * These live in the companion, so they are shared by every run in one process.
         */
        private val gson = Gson()
        private val categoryCache = l(1)
    }
}
