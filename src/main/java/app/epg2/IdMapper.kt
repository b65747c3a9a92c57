package app.epg2

import androidx.recyclerview.widget.RecyclerView

/**
 * Applies rows to the bound holders once the RecyclerView has finished its layout. It acts only
 * while no newer load has started and the adapter still shows the same category. Mode 0 also drops
 * the preserved focus, which the bind has then used.
 */
class IdMapper(
    private val adapter: ChannelGuideAdapter,
    private val generation: Long,
    private val categoryKey: String,
    private val rows: List<EpgRowData>,
    private val recyclerView: RecyclerView,
    private val mode: Int,
) : Runnable {
    override fun run() {
        if (generation != adapter.loadGeneration || adapter.categoryKey != categoryKey) return
        adapter.bindVisibleRows(recyclerView, rows)
        if (mode == 0) {
            adapter.pendingFocusKey = null
            adapter.pendingFocusTime = null
        }
    }
}
