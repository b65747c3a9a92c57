/*
 * Builds the browse rows on the IO dispatcher. It then records this load's request id, collection
 * and folder as current, and redraws only when the rows differ from homeRows.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Body of the browse loader's coroutine.
 */
internal suspend fun AddonsBrowseActivity.addonsBrowseTask(
    loadRequestId: Long,
    loadCollectionId: String?,
    loadFolderId: String?,
    enabledIds: Set<String>,
    existingIds: Set<String>,
) {
    try {
        val rows = withContext(Dispatchers.IO) {
            AddonsBrowseLoader(
                this@addonsBrowseTask, enabledIds, existingIds,
                loadCollectionId,
            )
        }
        // A closed activity keeps its previous state, though the finally block still runs.
        if (isFinishing || isDestroyed) return
        lastLoadedAt = loadRequestId
        pendingCollectionId = loadCollectionId
        pendingFolderId = loadFolderId
        // Compares by equality, so a reload producing identical rows skips reloadRows.
        if (rows != homeRows) {
            homeRows = rows
            reloadRows(true, true)
        }
    } finally {
        // Clear the in-flight marker only if it still belongs to this load.
        if (pendingTitle == loadFolderId) pendingTitle = null
    }
}
