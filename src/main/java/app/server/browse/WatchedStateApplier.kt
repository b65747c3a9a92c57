/*
 * Refreshes the watched marks on browse rows from the resume table. Entries with a known duration
 * and position at or past 90% are read on the IO dispatcher; the integer math means a 3_600_000 ms
 * item needs 3_240_000 ms. Their ids, stripped of the addon prefix to match item preview ids, go
 * to the grid adapter. Rows are then rebuilt in place, and renderRows runs once if any item's flag
 * changed.
 */
package app.server.browse

import app.addon.ui.CatalogItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/** Reloads watched addon ids from the resume table and updates the watched flag of catalog items. */
internal suspend fun ServersBrowseActivity.applyWatchedState() {
    val watched = withContext(Dispatchers.IO) {
        val dao = AppDatabase.getInstance(this@applyWatchedState).resumeDao()
        dao.getAllByPrefix("addon_")
            .filter { it.durationMs > 0 && it.positionMs >= it.durationMs * 9 / 10 }
            .map { it.contentId.removePrefix("addon_movie_").removePrefix("addon_series_") }
            .toHashSet()
    }
    categoryGridAdapter.selectedIds = watched
    val current = browseRows
    var changed = false
    for (i in current.indices) {
        val row = current[i]
        val newItems = row.items.map { item ->
            if (item is CatalogItem) {
                val shouldBeWatched = watched.contains(item.preview.id)
                if (item.watched != shouldBeWatched) {
                    changed = true
                    item.copy(watched = shouldBeWatched)
                } else item
            } else item
        }
        if (changed) {
            current[i] = row.withItems(newItems)
        }
    }
    if (changed) renderRows()
}
