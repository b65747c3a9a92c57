/*
 * Refreshes the home screen. It loads rows on the IO dispatcher, caches them, rebuilds the browse
 * rows with up to twenty cards plus a see-all card each, and redraws the screen. It then pulls
 * continue-watching entries on IO, and the refreshing flag is cleared however the work ends.
 */
package app.server.browse

import app.addon.ui.BrowseItem
import app.addon.ui.BrowseRow
import app.addon.ui.CatalogItem
import app.addon.ui.SeeAllCategory
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Reloads the home rows on the IO dispatcher, rebuilds the browse rows and then pulls continue-watching
 * entries; always clears the refreshing flag.
 */
class RefreshHomeRowsCoroutine(@JvmField val activity: ServersBrowseActivity) {
    suspend fun invoke() {
        try {
            val homeRows = withContext(Dispatchers.IO) { LoadHomeRowsCoroutine(activity).invoke() }
            // Rows are cached with the server name only when no server failed authentication;
            // otherwise the cache is cleared.
            ServersBrowseActivity.cachedState = if (activity.repo.authFailedServers.isEmpty()) Pair(activity.serverName, homeRows) else null
            val filterId = activity.homeFilter
            val rows = if (filterId != null) homeRows.filter { it.server.id == filterId } else homeRows
            activity.centerLoading?.visibility = View.GONE
            activity.browseRows.clear()
            activity.rowsByKey.clear()
            for (row in rows) {
                activity.rowsByKey[row.key] = row
                val cards = ArrayList(row.items.take(20)
                    .map { CatalogItem(it) as BrowseItem })
                // A row of 35 items gives 20 catalog cards plus a see-all card carrying the total
                // count; an empty row gets no see-all card.
                if (row.items.isNotEmpty()) {
                    cards.add(SeeAllCategory(row.key, row.title, row.totalCount))
                }
                activity.browseRows.add(BrowseRow(row.key, row.title, cards))
            }
            activity.renderRows()
            activity.updateEmptyState()
            activity.updateHeader()
            withContext(Dispatchers.IO) { PullContinueWatchingResultCoroutine(activity).invoke() }
        } finally {
            // Runs even when loading throws or the coroutine is cancelled.
            activity.refreshing = false
        }
    }
}
