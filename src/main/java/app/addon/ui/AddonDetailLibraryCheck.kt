package app.addon.ui

import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import app.tracking.TraktSyncCache

/**
 * Whether the title is in the local addon library (under [id] or [alternateId])
 * or, for ids that are not server ids, in the synced watchlist.
 */
class AddonDetailLibraryCheck(
    private val activity: AddonDetailActivity, private val id: String, private val alternateId: String, private val addonId: String, private val detail: MetaDetail?
) {
    suspend fun check(): Boolean {
        val dao = AppDatabase.getInstance(activity).addonLibraryDao()
        // alternateId is queried only when it differs from id, which avoids a duplicate lookup.
        val lib = dao.contains(id) || (id != alternateId
            && dao.contains(alternateId))
        if (lib) return true
        // Server ids never reach the watchlist lookup.
        if (ServerIdCodec.isServerId(activity.contentId)) return false
        // The cache is loaded before it is queried.
        TraktSyncCache.ensureLoaded(activity, addonId)
        // Values from detail take precedence, and the activity's values are used when detail is
        // null.
        val effectiveType: String = detail?.type ?: activity.contentType
        val effectiveId: String = detail?.id ?: activity.contentId
        return TraktSyncCache.isInWatchlist(
            activity, addonId, effectiveType, effectiveId, detail?.imdbId, detail?.tmdbId
        )
    }
}
