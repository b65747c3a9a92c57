/*
 * Reports an item as in the library if the local addon library table holds its content id or the
 * tracking cache's watchlist lists it. The cache is loaded for the profile first so that the
 * watchlist lookup can read it.
 */
package app.addon.ui

import app.tracking.TraktSyncCache
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerIdCodec

suspend fun ContentMenuBuilder.addonLibraryCheck(
    addonId: String,
    contentId: String,
    sourceId: String,
    item: MetaPreview,
    meta: MetaDetail?
): Boolean {
    TraktSyncCache.ensureLoaded(context, addonId)

    val dao = AppDatabase.getInstance(context).addonLibraryDao()
    val isInLibrary = dao.contains(contentId)

    // Server ids are never looked up in the watchlist.
    val inTrakt = !ServerIdCodec.isServerId(sourceId) && TraktSyncCache.isInWatchlist(
        context = context,
        profileName = addonId,
        type = item.type,
        catalogId = sourceId,
        imdbId = meta?.imdbId,
        tmdbId = meta?.tmdbId
    )

    // Either source alone is enough; a local entry is still true when the watchlist lookup is
    // skipped.
    return isInLibrary || inTrakt
}
