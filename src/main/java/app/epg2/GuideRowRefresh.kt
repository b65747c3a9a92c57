package app.epg2

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DiffUtil
import kotlinx.coroutines.CoroutineScope

/**
 * Applies a computed row update to the guide adapter when the load generation
 * is unchanged and the request may still commit, then flushes any pending
 * update for the recycler view.
 */
class GuideRowRefresh(
    private val adapter: ChannelGuideAdapter,
    private val recyclerView: RecyclerView?,
    private val request: PendingSubmit,
    private val helper: DiffUtil.DiffResult,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cleared before any early return, so every path through this method leaves the flag
        // reset.
        adapter.updatePending = false
        val view = recyclerView ?: adapter.recyclerView
        val req = request
        // A request from an older load generation, or one that may no longer commit, applies no
        // rows but still flushes.
        if (req.generation != adapter.loadGeneration || !req.canCommit()) {
            adapter.flushPendingUpdate(view ?: return)
            return
        }
        val pending = adapter.pendingRowUpdate
        // Pending rows are only used when they belong to the current category and match the new row count
        val pendingRows = pending
            ?.takeIf { it.first == adapter.categoryKey && it.second.size == req.newRows.size }
            ?.second
        // Rows computed for another category, or with a different row count, are dropped in favour
        // of the request's new rows.
        val finalRows = pendingRows ?: req.newRows

        adapter.rows = finalRows
        // Runs only after the adapter's rows have been replaced.
        helper.dispatchUpdatesTo(adapter)

        // The channel-row replacement is needed only when the pending rows were the ones applied.
        if (pendingRows != null) {
            adapter.categoryKey?.let { adapter.replaceChannelRows(it, pendingRows) }
        }

        // Reached only on the commit path; the early return above never calls it.
        req.onCommitted()
        adapter.flushPendingUpdate(view ?: return)
    }
}
