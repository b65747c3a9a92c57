/*
 * Marks a library item as watched or unwatched, and for items whose id is not a server id it also
 * sends a scrobble, then notifies the menu and schedules an account sync.
 */
package app.addon.ui

import app.tracking.ScrobbleSync
import app.tracking.TraktSyncCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerIdCodec

/** Updates the library entry, reports the watched state for non-server items and notifies the menu. */
suspend fun saveMeta(menu: ContentMenuBuilder, key: String, preview: MetaPreview, watched: Boolean) {
    val dao = AppDatabase.getInstance(menu.context).addonLibraryDao()
    // withContext suspends until the database update finishes on the IO dispatcher, so the
    // scrobble and menu callback below never run ahead of it.
    withContext(Dispatchers.IO) { watchStateUpdate(menu, key, preview, watched, dao) }
    val meta = preview
    if (!ServerIdCodec.isServerId(meta.id)) {
        val detail = AddonMetaCache.get(meta.type, meta.id)
        // On a cache miss detail is null, so resolveIds is given null tmdb and imdb ids alongside
        // meta.id.
        val (idField, idNum) = TraktSyncCache.resolveIds(detail?.tmdbId, meta.id, detail?.imdbId)
        ScrobbleSync.scrobbleItemWithDefaults(
            menu.context, meta.type, meta.name, meta.year?.take(4)?.toIntOrNull(), idNum, idField,
            completed = !watched, imageUrl = meta.poster, backdropUrl = meta.background
        )
    }
    // The menu is told only after the database write and any scrobble request have been made, and
    // the sync is scheduled last.
    menu.onMarkWatched()
    AccountSyncManager.scheduleSync(menu.context)
}
