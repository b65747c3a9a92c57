package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category

/**
 * Mode 0 orders playlists by label ascending, 1 by id, 2 by label descending;
 * any other mode orders categories by name.
 */
internal class SortComparator(private val mode: Int) : Comparator<Any> {
    /**
     * The casts follow the mode, so a list mixing playlists and categories throws
     * ClassCastException. Lowercasing makes "abc" and "ABC" tie.
     */
    override fun compare(o1: Any, o2: Any): Int = when (mode) {
        0 -> compareValues(
            (o1 as PlaylistEntity).label.lowercase(),
            (o2 as PlaylistEntity).label.lowercase()
        )
        // Swapping the arguments reverses mode 0.
        2 -> compareValues(
            (o2 as PlaylistEntity).label.lowercase(),
            (o1 as PlaylistEntity).label.lowercase()
        )
        1 -> compareValues((o1 as PlaylistEntity).id, (o2 as PlaylistEntity).id)
        else -> compareValues(
            (o1 as Category).categoryName.lowercase(),
            (o2 as Category).categoryName.lowercase()
        )
    }
}
