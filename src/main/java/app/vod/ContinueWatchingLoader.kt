/*
 * Builds the Continue Watching rows for a VOD browse screen from stored resume entries. It reads
 * every entry, rewrites vod: entries that carry season or episode data, and then filters the list
 * either for series or for movies. Both paths keep only entries whose playlist id matches the
 * given one and whose title is still in the activity's cached catalog data. Series entries are cut
 * to one per series key and handed to the activity's row builder, while movies become resume items
 * in a single row.
 */
package app.vod

import app.addon.ui.BrowseRow
import app.addon.ui.ResumeItem
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

suspend fun loadContinueWatching(
    activity: VodBrowseActivity, contentType: String, playlistId: Long
): List<BrowseRow> {
    // Get raw resume entries
    val rawResume = activity.db.resumeDao().getAll().map { entity ->
        // Entries from a vod: addon that carry season or episode data are saved back as movies
        if (entity.addonId != null && entity.addonId.startsWith("vod:") && (entity.season != null || entity.episodeNum != null)
        ) {
            // The rewrite is saved back. After that, season and episode are null, so the
            // entry is not rewritten again.
            val normalized = entity.copy(
                season = null, episodeNum = null
            )
            activity.db.resumeDao().upsert(normalized)
            normalized
        } else {
            entity
        }
    }

    if (contentType == "series") {
        // Keeps entries with progress or a duration, plus placeholders with both values at zero.
        // The next filter decides whether those placeholders stay.
        val candidates = rawResume.filter {
            VodBrowseActivity.isSeriesEntity(
                it
            ) && (
                    it.positionMs > 1L || it.durationMs > 1L || (it.durationMs == 0L && it.positionMs == 0L)
                    )
        }.filter {
            // Allow auto-placeholders through ONLY if user has "Show Next Up" enabled
            val isAutoPlaceholder = it.durationMs == 0L && it.positionMs == 0L
            it.positionMs > 1L || it.durationMs > 1L || (isAutoPlaceholder && activity.layoutStore.showNextUpInCw)
        }.filter {
            when {
                // For stalker: entries the number after the prefix is the playlist id, so
                // "stalker:5:x" gives 5, and the channel must still be found by its content id.
                it.addonId?.startsWith("stalker:") == true -> it.addonId.removePrefix("stalker:")
                    .substringBefore(':').toLongOrNull() == playlistId && ChannelHelper.findByContentId(
                    activity, it.contentId
                ) != null
                else -> {
                    // A missing or non-numeric playlist part falls back to playlistId, so such
                    // entries pass this check; "series:5:123" gives 5.
                    val parsedId = when {
                        it.addonId != null -> it.addonId.removePrefix("series:")
                            .substringBefore(':').toLongOrNull() ?: playlistId
                        else -> playlistId
                    }
                    // The series id is the second colon part of the addon id, so "series:5:123"
                    // gives 123. Only if that part is absent or not numeric is the id taken from
                    // the content id, where "vod_series_7_42" gives 42.
                    parsedId == playlistId && (it.addonId?.removePrefix("series:")?.split(":")
                        ?.getOrNull(1)?.toIntOrNull()?.let { seriesId ->
                            activity.cachedBackdrops.containsKey(seriesId)
                        } ?: run {
                        val seriesId = it.contentId.removePrefix("vod_series_").substringAfter('_')
                            .substringBefore(':').toIntOrNull() ?: it.contentId.removePrefix("series_")
                            .substringBefore('_').toIntOrNull()
                        seriesId != null && activity.cachedBackdrops.containsKey(seriesId)
                    })
                }
            }
        }

        // Deduplicate: keep only ONE entry per series key
        val seen = mutableSetOf<String>()
        val deduped = candidates.filter { entry ->
            val key = VodBrowseActivity.getSeriesKey(entry)
            // add returns false for a key already seen, so the first entry per key, in the order
            // the DAO returned them, is kept.
            seen.add(key)
        }

        return activity.buildContinueWatchingRows(ArrayList(deduped))
    }

    // Movies need real progress or a duration, so zero-valued placeholders never pass here.
    // Entries that ResumeItem marks as watched are dropped after the mapping.
    val movieEntries = rawResume.filter {
        VodBrowseActivity.isMovieEntity(it) && (it.positionMs > 1L || it.durationMs > 1L)
    }.filter {
        when {
            it.addonId?.startsWith("stalker:") == true -> it.addonId.removePrefix("stalker:")
                .substringBefore(':').toLongOrNull() == playlistId && ChannelHelper.findByContentId(
                activity, it.contentId
            ) != null
            else -> {
                val parsedId = when {
                    it.addonId != null -> it.addonId.removePrefix("vod:")
                        .substringBefore(':').toLongOrNull() ?: playlistId
                    else -> playlistId
                }
                if (parsedId != playlistId) false
                else {
                    // The id comes from the addon id ("vod:5:88" gives 88), or else from the
                    // content id ("vod_movie_5_88" gives 88).
                    val movieId = it.addonId?.removePrefix("vod:")?.substringAfter(':')?.toIntOrNull()
                        ?: it.contentId.removePrefix("vod_movie_").substringAfter('_').toIntOrNull() ?: it.contentId.removePrefix("vod_")
                            .toIntOrNull()
                    movieId != null && activity.vodStreamsById.containsKey(movieId)
                }
            }
        }
    }.map { ResumeItem(it) }.filter { !it.isWatched }

    return if (movieEntries.isNotEmpty()) listOf(
        BrowseRow(
            "continue_watching",
            "Continue Watching",
            movieEntries
        )
    )
    else emptyList()
}
