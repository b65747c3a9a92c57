package app.addon.ui

import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.addon.AddonSearchActivity

private suspend fun AddonSearchActivity.runSearch(queryText: String): List<app.addon.AddonSearchResult> {
    // In server mode the server is searched; otherwise the local repository.
    return if (serverMode) {
        ServerRepository(this).searchAll(queryText)
    } else {
        repository.searchAll(queryText)
    }
}
