/*
 * Applies a pending external backup, stored as a JSON string in SharedPreferences under a
 * per-playlist key, to the catalog lists passed to the constructor. Group order goes to
 * GroupOrderStore, and hidden and blocked groups are merged into PlaylistSettingsStore.
 * Favourites, watched movies and episodes, and resume positions are written through the DAOs of
 * AppDatabase, and each favourite row id is handed to MyListFirestoreSync.syncUpsert. Backup
 * entries are matched to catalog items by numeric id first and then by trimmed, lower-cased name.
 * The marker is deleted only after every section has run without throwing.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.util.Log
import org.json.JSONObject
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.MyListEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream

/**
 * Reconciles the data of an imported external backup with a playlist's loaded catalog:
 * group orders, hidden/blocked groups, favourites, watched episodes and resume positions
 * are matched by id or by name. The pending marker in SharedPreferences is removed once
 * the reconciliation has succeeded.
 */
class ExternalBackupReconciler(
    private val vodCategories: List<Category>,
    private val seriesCategories: List<Category>,
    private val vodStreams: List<VodStream>,
    private val seriesItems: List<SeriesItem>,
    private val appContext: Context,
    private val playlistId: Long
) {
    /**
     * Returns true only when a marker existed and all sections completed. It returns false when
     * the catalog is empty, when no marker exists, or when anything throws; in each of these cases
     * the marker stays in place.
     */
    suspend fun reconcileImportedVodMetadata(): Boolean {
        // With no categories, streams or series there is nothing to match against. Returning here
        // keeps the marker, so a later call with a loaded catalog can still apply it.
        if (
            vodCategories.isEmpty() &&
            seriesCategories.isEmpty() &&
            vodStreams.isEmpty() &&
            seriesItems.isEmpty()
        ) {
            return false
        }
        val prefs = appContext.getSharedPreferences("pending_backup_reconcile", Context.MODE_PRIVATE)
        // The key is per playlist: playlistId 7 reads "vod_7" from the "pending_backup_reconcile"
        // file. The same key is removed at the end.
        val key = "vod_${playlistId}"
        val raw = prefs.getString(key, null) ?: return false

        // JSON parsing and every store and DAO write run inside runCatching. Any exception is
        // logged under the "ExternalBackupImporter" tag, the result becomes false, and the marker
        // is not removed.
        return runCatching {
            val backup = JSONObject(raw)
            // Keys are trimmed and lower-cased so backup entries match regardless of case or
            // surrounding spaces. When two categories share a normalized key, associateBy keeps
            // the last one.
            val vodCategoriesById = vodCategories.associateBy { it.categoryId.trim().lowercase() }
            val vodCategoriesByName = vodCategories.associateBy { it.categoryName.trim().lowercase() }
            val seriesCategoriesById = seriesCategories.associateBy { it.categoryId.trim().lowercase() }
            val seriesCategoriesByName = seriesCategories.associateBy { it.categoryName.trim().lowercase() }

            // Apply group ordering/filtering metadata when available.
            val groupOrderStore = GroupOrderStore(appContext)
            val playlistSettingsStore = PlaylistSettingsStore(appContext)
            val currentSettings = playlistSettingsStore.getSettings(playlistId)

            // Each backup entry is resolved to a key, and the insertion-ordered set drops repeats.
            // Every current category id is then appended, so groups the backup does not mention
            // follow in catalog order. If the backup resolves to ids 2 and 1 and the catalog holds
            // 1, 2 and 3, the saved order is 2, 1, 3.
            fun applyGroupOrder(key: String, type: String, groups: List<Category>, categoriesById: Map<String, Category>, categoriesByName: Map<String, Category>) {
                val array = backup.optJSONArray(key) ?: return
                // A missing or empty array, or a category-less catalog, leaves any previously
                // saved order untouched.
                if (array.length() == 0 || groups.isEmpty()) return
                val order = linkedSetOf<String>()
                for (i in 0 until array.length()) {
                    val resolved = ChannelHelper.resolveGroupKey(array.optString(i), categoriesById, categoriesByName)
                    if (resolved != null) order.add(resolved)
                }
                groups.forEach { cat -> order.add(cat.categoryId) }
                if (order.isNotEmpty()) {
                    groupOrderStore.saveOrder(playlistId, type, order.toList())
                }
            }

            // Only adds resolved keys to target and never removes existing ones. Entries that
            // resolve to null are skipped.
            fun applyGroupFilter(key: String, categoriesById: Map<String, Category>, categoriesByName: Map<String, Category>, target: MutableSet<String>) {
                val array = backup.optJSONArray(key) ?: return
                for (i in 0 until array.length()) {
                    val resolved = ChannelHelper.resolveGroupKey(array.optString(i), categoriesById, categoriesByName) ?: continue
                    target.add(resolved)
                }
            }

            applyGroupOrder("vodGroupOrder", "vod", vodCategories, vodCategoriesById, vodCategoriesByName)
            applyGroupOrder("seriesGroupOrder", "series", seriesCategories, seriesCategoriesById, seriesCategoriesByName)
            // Mutable copies are made so the comparison below can tell whether the backup added
            // anything.
            val hidden = currentSettings.hiddenGroupIds.toMutableSet()
            val blocked = currentSettings.blockedGroupIds.toMutableSet()
            applyGroupFilter("vodHiddenGroups", vodCategoriesById, vodCategoriesByName, hidden)
            applyGroupFilter("seriesHiddenGroups", seriesCategoriesById, seriesCategoriesByName, hidden)
            applyGroupFilter("vodBlockedGroups", vodCategoriesById, vodCategoriesByName, blocked)
            applyGroupFilter("seriesBlockedGroups", seriesCategoriesById, seriesCategoriesByName, blocked)
            // Set equality means settings are rewritten only when at least one new hidden or
            // blocked key was added.
            if (hidden != currentSettings.hiddenGroupIds || blocked != currentSettings.blockedGroupIds) {
                playlistSettingsStore.saveSettings(
                    playlistId,
                    currentSettings.copy(
                        hiddenGroupIds = hidden,
                        blockedGroupIds = blocked
                    )
                )
            }

            val db = AppDatabase.getInstance(appContext)
            // Seconds are used for the MyList, resume and watched rows. Milliseconds are used only
            // for addedAt in the addon library row.
            val nowSec = System.currentTimeMillis() / 1000
            val nowMs = System.currentTimeMillis()

            // Reconcile VOD/favorites/resume metadata by matching imported name/id keys.
            val vodStreamsById = vodStreams.associateBy { it.vodId }
            val vodStreamsByName = vodStreams.associateBy { it.name.trim().lowercase() }
            val vodOverrides = backup.optJSONArray("vodOverrides")
            if (vodOverrides != null && vodStreams.isNotEmpty()) {
                val myListDao = db.myListDao()
                val addonLibraryDao = db.addonLibraryDao()
                val resumeDao = db.resumeDao()
                for (i in 0 until vodOverrides.length()) {
                    val obj = vodOverrides.optJSONObject(i) ?: continue
                    // optInt is read only when "itemId" exists. If the id is absent or not in the
                    // catalog, the lookup falls through to the normalized title.
                    val id = if (obj.has("itemId")) obj.optInt("itemId") else null
                    val title = obj.optString("title").trim().takeIf { it.isNotEmpty() }
                    val stream = id?.let { vodStreamsById[it] } ?: title?.let { vodStreamsByName[it.lowercase()] }
                    if (stream == null) continue
                    val isFavourite = obj.optBoolean("isFavourite", false)
                    val isWatched = obj.optBoolean("isWatched", false)
                    val playbackMs = obj.optLong("playbackPositionMs", 0L)
                    val runtimeMs = obj.optLong("runtimeMs", 0L)

                    if (isFavourite) {
                        // Playlist 3 and vodId 42 give "vod_movie_3_42". The same id is used for
                        // the MyList row, the addon library row and the sync call, which keeps the
                        // three paired.
                        val rowId = "vod_movie_${playlistId}_${stream.vodId}"
                        myListDao.upsert(
                            MyListEntity(
                                id = rowId,
                                name = stream.name,
                                type = "vod_movie",
                                streamId = stream.vodId,
                                playlistId = playlistId,
                                thumbnail = stream.posterUrl,
                                addedAt = nowSec
                            )
                        )
                        addonLibraryDao.upsert(
                            AddonLibraryEntity(
                                id = rowId,
                                type = "vod_movie",
                                addonId = "${playlistId}:${stream.vodId}",
                                title = stream.name,
                                posterUrl = stream.posterUrl,
                                backdropUrl = stream.backdropUrl,
                                logoUrl = null,
                                description = stream.synopsis,
                                releaseInfo = stream.year?.toString(),
                                releaseDate = null,
                                rating = stream.rating,
                                genre = stream.genre,
                                cast = stream.cast,
                                director = stream.director,
                                addedAt = nowMs
                            )
                        )
                        MyListFirestoreSync.syncUpsert(appContext, rowId)
                    }

                    // A watched flag takes precedence over any stored position and is recorded as
                    // a resume row whose positionMs and durationMs are both 1.
                    if (isWatched) {
                        // The row id carries only the vodId, e.g. "vod_42", while progressKey also
                        // includes the playlist, e.g. "vod:3:42".
                        val rowId = "vod_${stream.vodId}"
                        resumeDao.upsert(
                            ResumePlaybackEntity(
                                id = rowId,
                                title = stream.name,
                                positionMs = 1L,
                                durationMs = 1L,
                                updatedAt = nowSec,
                                thumbnail = stream.posterUrl,
                                backdropUrl = stream.backdropUrl,
                                source = "movie",
                                streamType = "movie",
                                progressKey = "vod:${playlistId}:${stream.vodId}"
                            )
                        )
                    } else if (playbackMs > 5000L) {
                        val rowId = "vod_${stream.vodId}"
                        resumeDao.upsert(
                            ResumePlaybackEntity(
                                id = rowId,
                                title = stream.name,
                                positionMs = playbackMs,
                                durationMs = if (runtimeMs > playbackMs) runtimeMs else playbackMs + 600_000L,
                                updatedAt = nowSec,
                                thumbnail = stream.posterUrl,
                                backdropUrl = stream.backdropUrl,
                                source = "movie",
                                streamType = "movie",
                                progressKey = "vod:${playlistId}:${stream.vodId}"
                            )
                        )
                    }
                }
            }

            val seriesById = seriesItems.associateBy { it.seriesId }
            val seriesByName = seriesItems.associateBy { it.name.trim().lowercase() }
            val seriesOverrides = backup.optJSONArray("seriesOverrides")
            // Series overrides only carry favourites here. Series-level watched or position flags
            // are not read; episodes are handled in the next section.
            if (seriesOverrides != null && seriesItems.isNotEmpty()) {
                val myListDao = db.myListDao()
                val addonLibraryDao = db.addonLibraryDao()

                for (i in 0 until seriesOverrides.length()) {
                    val obj = seriesOverrides.optJSONObject(i) ?: continue
                    val id = if (obj.has("itemId")) obj.optInt("itemId") else null
                    val title = obj.optString("title").trim().takeIf { it.isNotEmpty() }
                    // Uses the same id-then-title matching as movies, against the series maps.
                    val series = id?.let { seriesById[it] } ?: title?.let { seriesByName[it.lowercase()] }
                    if (series == null) continue
                    if (obj.optBoolean("isFavourite", false)) {
                        // Series 9 on playlist 3 gives "vod_series_3_9", shared by the MyList row,
                        // the addon library row and the sync call.
                        val rowId = "vod_series_${playlistId}_${series.seriesId}"
                        myListDao.upsert(
                            MyListEntity(
                                id = rowId,
                                name = series.name,
                                type = "vod_series",
                                streamId = series.seriesId,
                                playlistId = playlistId,
                                thumbnail = series.posterUrl,
                                addedAt = nowSec
                            )
                        )
                        addonLibraryDao.upsert(
                            AddonLibraryEntity(
                                id = rowId,
                                type = "vod_series",
                                addonId = "${playlistId}:${series.seriesId}",
                                title = series.name,
                                posterUrl = series.posterUrl,
                                backdropUrl = series.backdropUrl,
                                logoUrl = null,
                                description = series.plot,
                                releaseInfo = series.year?.toString(),
                                releaseDate = null,
                                rating = series.rating,
                                genre = series.genre,
                                cast = series.cast,
                                director = series.director,
                                addedAt = nowMs
                            )
                        )
                        MyListFirestoreSync.syncUpsert(appContext, rowId)
                    }
                }
            }

            val episodeOverrides = backup.optJSONArray("episodeOverrides")
            // Episodes are tied to a series from the catalog, so without series items the whole
            // array is ignored.
            if (episodeOverrides != null && seriesItems.isNotEmpty()) {
                val watchedEpisodeDao = db.watchedEpisodeDao()
                val resumeDao = db.resumeDao()

                for (i in 0 until episodeOverrides.length()) {
                    val obj = episodeOverrides.optJSONObject(i) ?: continue
                    val seriesId = if (obj.has("seriesId")) obj.optInt("seriesId") else null
                    val seriesTitle = obj.optString("seriesTitle").trim().takeIf { it.isNotEmpty() }
                    // An episode whose series matches neither by id nor by title is skipped by the
                    // continue in the elvis chain.
                    val series = seriesId?.let { seriesById[it] } ?: seriesTitle?.let { seriesByName[it.lowercase()] } ?: continue
                    val season = obj.optInt("season", 0)
                    val episode = obj.optInt("episodeNum", 0)
                    // Season and episode default to 0 when absent, so entries without both
                    // positive numbers are dropped.
                    if (season <= 0 || episode <= 0) continue

                    val title = obj.optString("title").trim().takeIf { it.isNotEmpty() }
                    val watched = obj.optBoolean("isWatched", false)
                    val playbackMs = obj.optLong("playbackPositionMs", 0L)
                    val runtimeMs = obj.optLong("runtimeMs", 0L)

                    // Watched takes precedence over position. Series 9, season 2, episode 5 gives
                    // the id "9_2_5", so re-importing the same episode overwrites its row.
                    if (watched) {
                        watchedEpisodeDao.upsert(
                            WatchedEpisodeEntity(
                                id = "${series.seriesId}_${season}_${episode}",
                                seriesId = series.seriesId,
                                seasonNumber = season,
                                episodeNumber = episode,
                                isWatched = true,
                                watchedAt = nowSec
                            )
                        )
                    } else if (playbackMs > 5000L) {
                        // Same 5-second threshold and duration rule as movies. The row id is
                        // "series_9_2_5", and progressKey adds the playlist, e.g.
                        // "series:3:9:2:5".
                        val rowKey = "series_${series.seriesId}_${season}_${episode}"
                        resumeDao.upsert(
                            ResumePlaybackEntity(
                                id = rowKey,
                                title = series.name,
                                positionMs = playbackMs,
                                durationMs = if (runtimeMs > playbackMs) runtimeMs else playbackMs + 600_000L,
                                updatedAt = nowSec,
                                thumbnail = series.posterUrl,
                                backdropUrl = series.backdropUrl,
                                seasonNum = season,
                                episodeNum = episode,
                                source = "series",
                                streamType = "series",
                                progressKey = "series:${playlistId}:${series.seriesId}:${season}:${episode}",
                                episodeTitle = title
                            )
                        )
                    }
                }
            }

            // Reached only after all sections succeed, so a failure anywhere above leaves the
            // marker for another attempt. apply() writes the removal asynchronously.
            prefs.edit().remove(key).apply()
            true
        }.onFailure { throwable ->
            Log.w(
                "ExternalBackupImporter",
                "reconcileImportedVodMetadata(${playlistId}) failed",
                throwable
            )
        }.getOrDefault(false)
    }
}
