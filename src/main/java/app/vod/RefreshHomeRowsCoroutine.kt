/*
 * Builds home rows on the IO dispatcher and appends only rows whose keys are not yet shown,
 * keeping the existing rows in their order.
 */
package app.vod

import app.addon.ui.BrowseRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

internal suspend fun VodBrowseActivity.refreshHomeRows(
    playlist: PlaylistEntity,
    playlistId: String,
    forceRefresh: Boolean,
) {
    val rows = withContext(Dispatchers.IO) {
        buildRows(playlistId, playlist.id) {}
    }
    // Results are dropped if empty, if the activity is closing, or if the playlist or content type
    // changed while the rows were built.
    if (
        rows.isEmpty() ||
        isFinishing ||
        isDestroyed ||
        this@refreshHomeRows.playlistId != playlist.id ||
        contentType != playlistId
    ) {
        return
    }

    val currentRows = homeAdapter.rows
    val currentKeys = HashSet<String>()
    for (row in currentRows) {
        currentKeys.add(row.key)
    }
    val incomingRows = ArrayList<BrowseRow>()
    for (row in rows) {
        if (!currentKeys.contains(row.key)) {
            incomingRows.add(row)
        }
    }
    val mergedRows = currentRows + incomingRows

    // Current keys A,B and built keys B,C give A,B,C; when nothing is new, neither the adapter nor
    // the cache is updated.
    if (mergedRows.size != currentRows.size) {
        homeAdapter.updateRows(mergedRows)
        VodBrowseActivity.sessionCache = VodBrowseActivity.sessionCache?.withRows(mergedRows)
    }
}
