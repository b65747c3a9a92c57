package app.addon.ui

import app.tracking.TraktSyncCache
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * Toggles an addon title in or out of the user's library. The title counts as
 * saved when it is stored under its own content id or under [legacyContentId],
 * or, for non-server ids, when it is on the watchlist; removal deletes both
 * library entries.
 * Returns true when the title ends up in the library.
 */
internal suspend fun AddonDetailActivity.toggleAddonLibrary(
    legacyContentId: String,
    addonUrl: String,
    metaDetail: MetaDetail?,
    libraryEntity: AddonLibraryEntity,
): Boolean {
    // The title counts as saved if it is stored under either id or, for non-server ids, is on the
    // watchlist.
    val dao = AppDatabase.getInstance(this).addonLibraryDao()
    val wasInLibrary = dao.contains(libraryEntity.contentId)
    // The legacy lookup is skipped when both ids are equal, so one entry is never deleted or
    // reported twice.
    val legacyWasInLibrary =
        if (libraryEntity.contentId != legacyContentId) dao.contains(legacyContentId) else false
    val alreadySaved = if (!ServerIdCodec.isServerId(contentId)) {
        // The cache is loaded before the watchlist query.
        TraktSyncCache.ensureLoaded(this, addonUrl)
        val tagged = TraktSyncCache.isInWatchlist(
            this, addonUrl, metaDetail?.type ?: contentType, metaDetail?.id ?: contentId,
            metaDetail?.imdbId, metaDetail?.tmdbId
        )
        wasInLibrary || legacyWasInLibrary || tagged
    } else {
        wasInLibrary || legacyWasInLibrary
    }

    // If the title is saved only through the watchlist, nothing is deleted, but the result is
    // still false.
    return if (alreadySaved) {
        if (wasInLibrary) {
            dao.deleteByContentId(libraryEntity.contentId)
            AccountSyncManager.onLibraryItemRemoved(this, libraryEntity.contentId)
        }
        if (legacyWasInLibrary) {
            dao.deleteByContentId(legacyContentId)
            AccountSyncManager.onLibraryItemRemoved(this, legacyContentId)
        }
        false
    } else {
        // A new entry is stored only under the entity's own content id, never under the legacy id.
        dao.upsert(libraryEntity)
        AccountSyncManager.onLibraryItemAdded(this, libraryEntity.contentId)
        true
    }
}
