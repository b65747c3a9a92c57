package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.MyListEntity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity

public suspend fun LibraryCollector(activity: VodLibraryActivity): ArrayList<MyListEntity> {
    val db = AppDatabase.getInstance(activity)
    // Collect all items: own list + addon library (own list takes priority on dupes)
    val merged = ArrayList(db.myListDao().getAll())
    // Content ids already in the own list
val seen = merged.map { it.contentId }.toMutableSet()
// Only VOD entries merge: a vod_movie or vod_series type, or an id starting with vod_ or series_.
db.addonLibraryDao().getAll().forEach { lib ->
        if (lib.type == "vod_movie" ||
            lib.type == "vod_series" ||
            lib.contentId.startsWith("vod_") ||
            lib.contentId.startsWith("series_")) {
    val iid = lib.contentId
            // add returns false for ids already seen, so own-list entries and earlier addon
            // entries win.
            if (seen.add(iid)) {
    val itemType = if (lib.type == "vod_series" ||
                    "_series_" in lib.contentId ||
                    lib.contentId.startsWith("series_")) "vod_series" else "vod_movie"

                // Stream id: third underscore-separated part of the content id when it
                // has at least four parts, else the part of the id after ':'.
                val parts = lib.contentId.split('_')
                // For "vod_x_123_4", id is 123 and ext is 4. Non-numeric parts give 0.
                val id = when {
                    parts.size >= 4 -> parts[2].toLongOrNull() ?: 0L
                    else -> lib.id.substringAfter(':', "").toLongOrNull() ?: 0L
                }
                // Extract ext/episode: prefer structured parts when available.
                val ext = when {
                    parts.size >= 4 -> parts[3].toIntOrNull() ?: 0
                    // For "vod_7", ext is 7, while id still comes from lib.id after ':'.
                    parts.size == 2 -> parts[1].toIntOrNull() ?: 0
                    else -> lib.id.substringAfterLast(':').toIntOrNull() ?: 0
                }
                // For example, 1_700_000_000_000 becomes 1_700_000_000; smaller values pass
                // unchanged.
                merged.add(MyListEntity(
                    lib.contentId,
                    lib.name,
                    itemType,
                    ext,
                    id,
                    lib.poster,
                    // Values above 1e12 are epoch millis; normalise to epoch seconds.
                    if (lib.addedAtUnix > 1_000_000_000_000L) lib.addedAtUnix / 1000 else lib.addedAtUnix
                ))
            }
        }
    }
    return merged
}
