/*
 * Removes a library title by resolving its IMDb and TMDB ids from cached metadata, deleting the
 * row by content id and notifying account sync. Outside server mode, and only when an id resolved,
 * the removal is also scrobbled; the library is then re-observed and a sync requested.
 */
package app.addon.ui

import app.tracking.ScrobbleSync
import app.tracking.TraktSyncCache
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

internal suspend fun removeFromLibrary(entity: AddonLibraryEntity, activity: AddonLibraryActivity) {
    val cached = AddonMetaCache.get(entity.type, entity.id)
    val (imdbId, tmdbId) = TraktSyncCache.resolveIds(cached?.tmdbId, entity.id, cached?.imdbId)
    AppDatabase.getInstance(activity).addonLibraryDao().deleteByContentId(entity.contentId)
    AccountSyncManager.onLibraryItemRemoved(activity, entity.contentId)
    if (!activity.serverMode && (tmdbId != null || imdbId != null)) {
        // Only the first four characters of the year are parsed, so "2019-05" becomes 2019;
        // unparsable text gives null.
        ScrobbleSync.scrobbleItemWithDefaults(activity, entity.type, entity.name, entity.year?.take(4)?.toIntOrNull(), tmdbId, imdbId, false)
    }
    activity.observeLibrary()
    AccountSyncManager.requestSync(activity)
}
