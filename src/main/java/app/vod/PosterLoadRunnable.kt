/*
 * Runs one of two deferred adapter tasks, chosen by type. Type 0 clears the pending runnable and
 * the thumbnail flag, cancels any earlier load job, and launches a coroutine that creates a
 * PosterPrefetcher for each item in the selected row and the two rows below it. Any other type
 * redraws the whole grid.
 */
package app.vod

import coil.Coil
import kotlinx.coroutines.launch

class PosterLoadRunnable(
    private val owner: VodGridAdapter,
    private val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                owner.pendingRunnable = null
                owner.useThumbnails = false
                val position = owner.selectedPosition
                val view = owner.recyclerView
                // Nothing is launched without an attached view, a selection, a measured item width
                // and at least one item.
                if (view != null && position >= 0 && owner.itemWidth > 0 && !owner.items.isEmpty()) {
                    val context = view.context
                    val loader = Coil.imageLoader(context)
                    val items = owner.items
                    // The data version and span count are captured before launch, so the coroutine
                    // uses the values current when it was scheduled.
                    val dataVersion = owner.dataVersion
                    val spanCount = owner.spanCount
                    val currentJob = owner.loadJob
                    if (currentJob != null) {
                        currentJob.cancel(null)
                    }
                    owner.loadJob = owner.scope.launch {
                        // The selected row and the two below it are fetched, each row once per
                        // data version.
                        val span = spanCount.coerceAtLeast(1)
                        // For example, with span 4 and position 9 the row is 2, so rows 2 to 4
                        // cover indices 8 up to 19, cut off at items.size.
                        val row = position / span
                        for (r in row..row + 2) {
                            if (r.toString() in owner.loadingKeys) continue
                            for (index in r * span until minOf((r + 1) * span, items.size)) {
                                PosterPrefetcher(items[index], owner, dataVersion, r, loader, context)
                            }
                        }
                    }
                }
            }

            else -> owner.notifyDataSetChanged()
        }
    }
}
