/*
 * Runs an add-on search through ServerRepository when serverMode is set, and otherwise through the
 * activity's repository.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.server.searchAll
import tv.mitalin.iptv.ui.addon.AddonSearchActivity

internal suspend fun AddonSearchActivity.addonSearchLoader(queryText: String): List<MetaPreview> {
    return if (serverMode) {
        ServerRepository(this).searchAll(queryText)
    } else {
        repository.searchAll(queryText)
    }
}
