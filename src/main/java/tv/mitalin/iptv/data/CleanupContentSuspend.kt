/*
 * Removes deleted content from the add-on library and My List tables, then writes back any given
 * rows and optionally resets watched-episode records. Each stream id is deleted directly; ids
 * shaped like vod_<type>_<x>_<id> also have a derived My List key deleted.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonArray
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.MyListEntity
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity

suspend fun cleanupContentSuspend(
    streamIds: Set<String>,
    database: AppDatabase,
    removedGroups: JsonArray?,
    addonLibraryItems: List<AddonLibraryEntity>,
    myListItems: List<MyListEntity>,
    watchedEpisodesJson: JsonArray?,
    keepWatched: Boolean,
    watchedEpisodes: ArrayList<WatchedEpisodeEntity>
) {
    for (streamId in streamIds) {
        database.addonLibraryDao().deleteByContentId(streamId)
        database.myListDao().deleteByContentId(streamId)
        val parts = streamId.split('_')
        // The condition holds for ids with at least four parts starting with "vod".
        // "vod_series_a_42" yields "series_42", and "vod_movie_a_7" yields "vod_7".
        if (!(parts.size < 4 || !(parts[0] == "vod"))) {
            val mediaType = if (parts[1] == "series") {
                "series_".plus(parts[3])
            } else {
                "vod_".plus(parts[3])
            }
            database.myListDao().deleteByContentId(mediaType)
        }
    }
    // The upserts run only when removedGroups is non-null. They run after the deletions, so the
    // deletions do not remove these rows.
    if (removedGroups != null) {
        if (addonLibraryItems.isNotEmpty()) {
            database.addonLibraryDao().upsertAll(addonLibraryItems)
        }
        if (myListItems.isNotEmpty()) {
            database.myListDao().upsertAll(myListItems)
        }
    }
    // Watched episodes are touched only when their JSON is present. If keepWatched is false, the
    // table is cleared before the upsert.
    if (watchedEpisodesJson == null) {
        return
    }
    if (!keepWatched) {
        database.watchedEpisodeDao().deleteAll()
    }
    if (watchedEpisodes.isNotEmpty()) {
        database.watchedEpisodeDao().upsertAll(watchedEpisodes)
    }
}
