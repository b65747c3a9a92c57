/*
 * An immutable bundle of VOD home rows plus id-indexed movie and series lookups, tagged with the
 * key it was built for.
 */
package app.vod

import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream
import app.addon.ui.BrowseRow

data class VodHomeSnapshot(
    val key: VodHomeSnapshotKey,
    val rows: List<BrowseRow>,
    val vodById: Map<Int, VodStream>,
    val seriesById: Map<Int, SeriesItem>
) {

    fun withRows(list: List<BrowseRow>): VodHomeSnapshot {
        return copy(rows = list)
    }
}
