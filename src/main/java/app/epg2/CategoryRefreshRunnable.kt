/*
 * Deferred task that rebinds the adapter's visible rows only if no newer load or category switch
 * happened since it was posted. Mode 0 then clears the adapter's pending focus key and pending row
 * update, even when the rebind was skipped.
 */
package app.epg2

import androidx.recyclerview.widget.RecyclerView

class CategoryRefreshRunnable(private val owner: ChannelGuideAdapter, private val token: Long, private val categoryKey: String, private val updatedRows: List<EpgRowData>, private val recycler: RecyclerView, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val rows = this.updatedRows
                val activeTokenValue = owner.loadGeneration
                // Rows count as current when the load generation and category key match and the
                // row count equals that of the rows captured when posting.
                val sameRows = token == activeTokenValue &&
                        this.owner.categoryKey == this.categoryKey &&
                        owner.rows.size == rows.size
                if (sameRows) {
                    owner.bindVisibleRows(recycler, owner.rows)
                }
                (owner).pendingFocusKey = null
                owner.pendingRowUpdate = null
            }
            else -> {
                val rows = this.updatedRows
                val activeTokenValue = owner.loadGeneration
                val sameRows = token == activeTokenValue &&
                        this.owner.categoryKey == this.categoryKey &&
                        owner.rows.size == rows.size
                if (sameRows) {
                    owner.bindVisibleRows(recycler, owner.rows)
                }
            }
        }
    }
}
