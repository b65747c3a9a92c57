/*
 * Decides whether an item counts as saved: true if the local addon library table contains itemId,
 * or, when streamId is not a server id, if Trakt's cached watchlist contains it.
 */
package app.addon.ui

import app.tracking.TraktSyncCache
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerIdCodec

internal class LibraryStatusCheck(
    private val holder: ContentMenuBuilder,
    private val addonId: String,
    private val itemId: String,
    private val streamId: String,
    private val preview: MetaPreview,
    private val detail: MetaDetail?
) {
    suspend fun check(): Boolean {
        // Loads the Trakt cache before the watchlist lookup below reads it.
        TraktSyncCache.ensureLoaded(holder.context, this.addonId)
        var result: Boolean = AppDatabase.getInstance(this.holder.context).addonLibraryDao().contains(this.itemId)
        if (!ServerIdCodec.isServerId(this.streamId)) {
            // ORed with the local result, so the Trakt check can only turn false into true.
            result = TraktSyncCache.isInWatchlist(
                context = this.holder.context,
                addonId = this.addonId,
                type = this.preview.type,
                idStr = this.streamId,
                imdbId = this.detail?.imdbId,
                tmdbId = this.detail?.tmdbId
            ) || result
        }
        return result
    }
}
