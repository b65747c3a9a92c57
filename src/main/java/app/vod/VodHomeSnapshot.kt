package app.vod

import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Home rows plus id lookups for streams and series, tied to the key they were built for.
 */
data class VodHomeSnapshot(
    val key: VodHomeSnapshotKey,
    val rows: List<VodBrowseActivity.HomeRow>,
    val vodById: Map<Long, VodStream>,
    val seriesById: Map<Long, SeriesItem>
) {

    /**
     * Only the rows change; key and both maps are kept as they are.
     */
    fun withRows(list: ArrayList<VodBrowseActivity.HomeRow>): VodHomeSnapshot {
        return copy(rows = list)
    }
}
