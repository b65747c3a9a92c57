/*
 * Applies a new list of guide rows to the adapter when the load generation still matches and the
 * condition holds, then runs the callback. Kind 0 treats the adapter as empty and announces one
 * insert; other kinds replace existing rows and announce changed, inserted or removed ranges.
 */
package app.epg2

class ListUpdateAction(
    private val generation: Long,
    private val adapter: ChannelGuideAdapter,
    private val condition: () -> Boolean,
    private val items: List<EpgRowData>,
    private val listKey: String?,
    private val callback: () -> Unit,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // A generation mismatch means the action belongs to an earlier load, so it does
                // nothing.
                if (generation == adapter.loadGeneration && condition()) {
                    val g = adapter
                    var i = items
                    val j = listKey
                    var h0 = g.pendingRowUpdate
                    if (h0 != null) {
                        // A pending update replaces items only when it has the same list key and
                        // the same row count; otherwise items are used as given.
                        if (h0.first != j || h0.second.size != i.size) {
                            h0 = null
                        }
                        val f1: List<EpgRowData>? = if (h0 != null) h0.second else null
                        if (f1 != null) {
                            i = f1
                        }
                    }
                    g.rows = i
                    g.categoryKey = j
                    g.notifyItemRangeInserted(0, i.size)
                    callback()
                }
            }
            else -> {
                if (generation == adapter.loadGeneration && condition()) {
                    val g = adapter
                    var i = items
                    val j = listKey
                    var h0 = g.pendingRowUpdate
                    if (h0 != null) {
                        if (h0.first != j || h0.second.size != i.size) {
                            h0 = null
                        }
                        val f1: List<EpgRowData>? = if (h0 != null) h0.second else null
                        if (f1 != null) {
                            i = f1
                        }
                    }
                    val size = g.rows.size
                    val size1 = i.size
                    g.rows = i
                    g.categoryKey = j
                    // Example: 10 old rows and 14 new ones notify rows 0..9 changed and 4 inserted
                    // at 10; 14 old and 10 new notify 0..9 changed and 4 removed from 10.
                    val min = minOf(size, size1)
                    if (min > 0) {
                        g.notifyItemRangeChanged(0, min)
                    }
                    when {
                        size1 > size -> g.notifyItemRangeInserted(size, size1 - size)
                        size > size1 -> g.notifyItemRangeRemoved(size1, size - size1)
                    }
                    callback()
                }
            }
        }
    }
}
