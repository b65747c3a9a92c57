package app.server.browse

import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Loads the home rows from the repository.
 */
class LoadHomeRowsCoroutine(@JvmField val activity: ServersBrowseActivity) {
    suspend fun invoke(): List<ServerRepository.ServerHomeRow> {
        // Requests 21 per row, while the refresh shows only the first 20 of each.
        return activity.repo.loadHomeRows(21)
    }
}
