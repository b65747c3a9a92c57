/*
 * Builds the list for the add-on library screen. It reads every saved library row from the
 * database, drops VOD rows and fills in a missing type or id. It then keeps only rows the playback
 * policy allows and whose server-id status matches the activity's server mode. Outside server
 * mode, it appends watchlist items from the Trakt sync cache for the active profile, skipping any
 * already present under the same content id, IMDb key or TMDB key. Database order is kept, and
 * watchlist additions follow in watchlist order.
 */
package app.addon.ui

import android.content.Context
import app.tracking.TraktSyncCache
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.addonContentId
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

class AddonLibraryLoader(private val activity: AddonLibraryActivity) {

    suspend fun load(): List<AddonLibraryEntity> {
        val playbackPolicy = PlaybackOriginStore(activity)
        val rows = AppDatabase.getInstance(activity).addonLibraryDao().getAll()
            .filter { item ->
                val rowContentId = item.contentId
                // A row counts as VOD if either its content id carries the vod_ prefix or its type
                // is one of the two VOD types.
                !rowContentId.startsWith("vod_") && item.type != "vod_movie" && item.type != "vod_series"
            }
            .map { item ->
                // Fill a blank type or id from the content id prefix
                val rowContentId = item.contentId
                // Example: a row with blank type and id and content id addon_series_tt1 becomes
                // type series and id tt1. A row with content id addon_x falls back to type movie
                // and id x.
                val resolvedType = item.type.takeUnless { it.isBlank() }
                    ?: if (rowContentId.startsWith("addon_series_") || rowContentId.startsWith("series_")) "series" else "movie"
                val resolvedId = item.id.takeUnless { it.isBlank() }
                    ?: rowContentId.removePrefix("addon_movie_").removePrefix("addon_series_").removePrefix("addon_")
                // A copy is made only when a value changed, so untouched rows stay the instances
                // the DAO returned.
                if (resolvedType != item.type || resolvedId != item.id) {
                    item.copy(type = resolvedType, id = resolvedId)
                } else {
                    item
                }
            }
            .filter { item ->
                playbackPolicy.isAllowed(item.type, item.id)
            }
            .let { items ->
                if (activity.serverMode) {
                    // This return leaves load itself, not just the let block, so server mode
                    // returns only server-id rows and skips the watchlist merge below.
                    return items.filter { ServerIdCodec.isServerId(it.id) || ServerIdCodec.isServerId(it.contentId) }
                }
                items.filterNot { ServerIdCodec.isServerId(it.id) || ServerIdCodec.isServerId(it.contentId) }
            }
            .let { baseRows ->
            val activeProfile = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            // The profile comes from profile_prefs, defaulting to Default, and keys both
            // sync-cache calls.
            TraktSyncCache.ensureLoaded(activity, activeProfile)
            val watchlist = TraktSyncCache.getWatchlistItems(activity, activeProfile)
            if (watchlist.isEmpty()) {
                baseRows
            } else {
                // Gathers every key a library row is already known by: its content id plus, when
                // ids resolve, keys such as movie:i:tt1 and movie:t:42. TMDB keys are added only
                // for positive ids.
                val libraryContentIds = LinkedHashSet<String>().apply {
                    baseRows.forEach { entry ->
                        val typeLabel = if (AddonLibraryActivity.isSeriesLike(entry.type)) "series" else "movie"
                        add(entry.contentId)
                        val meta = AddonMetaCache.get(entry.type, entry.id)
                        val resolved = TraktSyncCache.resolveIds(
                            tmdbId = meta?.tmdbId,
                            sourceKey = entry.id,
                            imdbId = meta?.imdbId,
                        )
                        resolved.first?.let { imdb -> add("$typeLabel:i:$imdb") }
                        resolved.second?.takeIf { it > 0 }?.let { tmdb -> add("$typeLabel:t:$tmdb") }
                    }
                }
                val merged = baseRows.toMutableList()
                watchlist.forEach { item ->
                    val imdb = item.imdbId
                    val tmdb = item.tmdbId
                    // Watchlist items with neither id are skipped. The IMDb id is preferred, and a
                    // TMDB-only item gets an id such as tmdb:42.
                    val primaryId = imdb ?: tmdb?.let { "tmdb:$it" } ?: return@forEach
                    val typeLabel = if (AddonLibraryActivity.isSeriesLike(item.type)) "series" else "movie"
                    val candidateContentId = addonContentId(typeLabel, primaryId)
                    val candidateImdbContentId = imdb?.let { "$typeLabel:i:$it" }
                    val candidateTmdbContentId = tmdb?.takeIf { it > 0 }?.let { "$typeLabel:t:$it" }
                    // The item is skipped if any of its keys matches a library row or an earlier
                    // watchlist addition. For example, a row resolving to series:t:42 blocks a
                    // watchlist series with TMDB id 42 even when their IMDb ids differ.
                    if (candidateContentId in libraryContentIds ||
                        (candidateImdbContentId != null && candidateImdbContentId in libraryContentIds) ||
                        (candidateTmdbContentId != null && candidateTmdbContentId in libraryContentIds)
                    ) {
                        return@forEach
                    }
                    if (!playbackPolicy.isAllowed(typeLabel, primaryId)) {
                        return@forEach
                    }
                    // Registering the new keys stops a later watchlist entry for the same title
                    // from being added again.
                    libraryContentIds.add(candidateContentId)
                    if (candidateImdbContentId != null) libraryContentIds.add(candidateImdbContentId)
                    if (candidateTmdbContentId != null) libraryContentIds.add(candidateTmdbContentId)
                    val meta = AddonMetaCache.get(typeLabel, primaryId)
                    // Cached add-on metadata wins over watchlist fields when present and
                    // non-blank. Cast is cut to five names and director to two.
                    merged.add(
                        AddonLibraryEntity(
                            contentId = candidateContentId,
                            type = typeLabel,
                            id = primaryId,
                            name = meta?.name?.takeIf { it.isNotBlank() } ?: item.title,
                            poster = meta?.poster?.takeIf { it.isNotBlank() } ?: item.posterUrl,
                            background = meta?.background?.takeIf { it.isNotBlank() } ?: item.backdropUrl,
                            logo = meta?.logo,
                            description = meta?.description,
                            year = meta?.year ?: item.year?.toString(),
                            imdbRating = meta?.imdbRating,
                            genres = meta?.genres?.takeIf { it.isNotEmpty() }?.joinToString(", "),
                            cast = meta?.castNames?.takeIf { it.isNotEmpty() }?.take(5)?.joinToString(", "),
                            director = meta?.directorNames?.takeIf { it.isNotEmpty() }?.take(2)?.joinToString(", "),
                            runtime = meta?.runtime,
                            addedAtUnix = item.listedAtUnix,
                        ),
                    )
                }
                merged
            }
        }
        return rows
    }
}
