/*
 * Toggles an addon item's library membership off the main thread and uses the new state throughout
 * the rest of the function. For ids that ServerIdCodec does not mark as server ids, that state
 * goes to ScrobbleSync along with Trakt ids from TraktSyncCache. An account sync is then
 * requested, and the button label and a toast show the result.
 */
package app.addon.ui

import android.widget.Toast
import app.tracking.ScrobbleSync
import app.tracking.TraktSyncCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.util.DisplayHelper

suspend fun AddonDetailActivity.toggleLibrary(
    addonBaseUrl: String,
    itemType: String,
    item: MetaDetail?,
    entity: AddonLibraryEntity,
) {
    // The toggle runs on Dispatchers.IO. The Boolean it returns, true when the item is now in the
    // library, selects the scrobble flag, the label and the toast text.
    val added = withContext(Dispatchers.IO) {
        toggleAddonLibrary(itemType, addonBaseUrl, item, entity)
    }
    if (!ServerIdCodec.isServerId(contentId)) {
        val imdbId = item?.imdbId
        val (traktCustom, traktTmdb) = TraktSyncCache.resolveIds(item?.tmdbId, item?.id ?: contentId, imdbId)
        // Each field falls back to the activity's own value when item is null. The year keeps only
        // its first four characters, so "2019–2021" becomes 2019 and a non-numeric year becomes
        // null.
        ScrobbleSync.scrobbleItem(this@toggleLibrary, item?.type ?: contentType,
            item?.name ?: contentName, item?.year?.take(4)?.toIntOrNull(),
            traktTmdb, traktCustom, added,
            poster = item?.poster ?: fallbackPoster,
            mainPoster = item?.background ?: fallbackBackground,
            addonBaseUrl = addonBaseUrl)
    }
    AccountSyncManager.requestSync(this@toggleLibrary)
    val useIcon = DisplayHelper.isNotTelevision(this@toggleLibrary) && DisplayHelper.isPortrait(this@toggleLibrary)
    // Portrait screens on non-TV devices get a short glyph label. Every other screen uses the
    // saved or save string resource.
    buttonLibrary.text = if (useIcon) {
        if (added) "\u2713 Library" else "+ Library"
    } else {
        getString(if (added) tv.mitalin.iptv.R.string.addon_detail_saved else tv.mitalin.iptv.R.string.addon_detail_save)
    }
    Toast.makeText(
        this@toggleLibrary,
        if (added) tv.mitalin.iptv.R.string.addon_library_added else tv.mitalin.iptv.R.string.addon_library_removed,
        Toast.LENGTH_SHORT,
    ).show()
}
