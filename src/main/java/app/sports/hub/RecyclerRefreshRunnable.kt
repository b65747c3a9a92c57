/*
 * A posted task that tells the rail's adapter that every item from 0 to options.size changed,
 * reading the size when it runs; a null adapter makes it a no-op.
 */
package app.sports.hub

/** Refreshes the rail adapter's item range. */
class RecyclerRefreshRunnable(
    private val owner: SportsRailView,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            TARGET_OPTIONS -> owner.adapter?.notifyItemRangeChanged(0, owner.options.size)
            else -> owner.adapter?.notifyItemRangeChanged(0, owner.options.size)
        }
    }

    private companion object {
        private const val TARGET_OPTIONS = 0
    }
}
