/*
 * Works out a DiffUtil result for a pending category submit on the calling dispatcher and applies
 * it to the adapter on the main thread. On any failure, cancellation included, the adapter's
 * onDiffFailed runs on the main thread.
 */
package app.home.channels

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.epg2.GuideDiffCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

suspend fun recyclerViewUpdateJob(oldList: PendingCategorySubmit, adapter: CategoryAdapter, list: RecyclerView) {
    try {
        val result = DiffUtil.calculateDiff(GuideDiffCallback(1, oldList))
        withContext(Dispatchers.Main.immediate) {
            adapter.applyDiff(list, oldList, result)
        }
    } catch (calcError: Throwable) {
        // The failure handler must run even when the job was cancelled.
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            adapter.onDiffFailed()
        }
        // Cancellation is rethrown so the coroutine still ends cancelled. Other errors stop here,
        // after onDiffFailed.
        if (calcError is CancellationException) throw calcError
    }
}
