/*
 * Records progress for changed series episodes on the detail screen. Each changed video is
 * upserted as a resume row in the local database. Then the loaded series' other unfinished rows
 * are deleted, keeping the clicked episode's row. Finally, episodes whose ids are server ids have
 * their watched status pushed to the server.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

internal suspend fun AddonDetailActivity.syncSeriesResume(
    changedVideos: List<MetaVideo>,
    loadedSeriesId: String,
    clickedVideo: MetaVideo,
    season: Int,
) {
    val dao = AppDatabase.getInstance(this).resumeDao()

    for (video in changedVideos) {
        // When both episode and number are null, the episode number becomes 0.
        val episode = video.episode ?: video.number ?: 0
        // Seconds since the epoch, matching the updatedAtUnix field.
        val timestamp = System.currentTimeMillis() / 1000
        // Rows are keyed by addon_series_ plus the video id, the same form as keepContentId below.
        // Most metadata comes from the video first and falls back to the loaded detail.
        dao.upsert(
            ResumePlaybackEntity(
                contentId = "addon_series_${video.id}",
                title = detail?.name ?: contentName,
                positionMs = 1L,
                durationMs = 1L,
                updatedAtUnix = timestamp,
                streamUrl = "",
                posterUrl = fallbackPoster ?: video.thumbnail,
                backgroundUrl = fallbackBackground,
                rating = detail?.imdbRating,
                meta = AddonMetaFormat.metaLine(
                    date = video.released ?: detail?.released,
                    yearText = detail?.year,
                    runtime = video.runtime ?: detail?.runtime,
                    genres = detail?.genres,
                ),
                cast = detail?.castNames
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { "Cast: ${it.joinToString(", ")}" },
                director = detail?.directorNames
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { "Director: ${it.joinToString(", ")}" },
                synopsis = video.overview ?: video.description ?: detail?.description,
                logoUrl = detail?.logo,
                season = video.season ?: season,
                episodeNum = episode,
                episodeThumbnailUrl = video.thumbnail,
                contentType = "series",
                addonType = "series",
                addonId = video.id,
                episodeTitle = video.displayName,
            )
        )
    }

    // Deletes rows whose content id begins with the loaded series id followed by a colon, except
    // the clicked episode's row.
    dao.deleteOtherUnfinishedForSeries(
        prefix = "addon_series_$loadedSeriesId:",
        keepContentId = "addon_series_${clickedVideo.id}",
    )

    // Each push runs inside runCatching, so one failing episode neither stops the others nor
    // throws out of this function after the local rows are written.
    ServerRepository(this).also { repository ->
        changedVideos
            .filter { ServerIdCodec.isServerId(it.id) }
            .forEach { video ->
                runCatching { repository.pushWatchedStatus(video.id, true) }
            }
    }
}
