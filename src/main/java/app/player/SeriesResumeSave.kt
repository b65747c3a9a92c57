/*
 * Records that a series episode was played, through several database steps run in a fixed order.
 * First it upserts a resume row for itemId, filling any blank or null argument from the row
 * already stored. It then derives a numeric series id from metaId or itemId, marks the season and
 * episode as watched, and deletes the other unfinished resume rows of the same series. Next it
 * writes a resume row for the episode described by video. Finally it pushes a watched flag for
 * server items and requests an account sync.
 */
package app.player

import android.content.Context
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository

/**
 * Saves the resume point of a series item, marks the episode as watched, keeps only the
 * current episode of the series among the unfinished resume points and pushes the watched
 * status of server items.
 */
suspend fun saveSeriesResume(
    appContext: Context,
    itemId: String,
    title: String,
    streamUrl: String,
    posterUrl: String?,
    backgroundUrl: String?,
    rating: String?,
    meta: String?,
    cast: String?,
    director: String?,
    synopsis: String?,
    logoUrl: String?,
    addonId: String?,
    season: Int,
    episode: Int,
    thumbnailUrl: String?,
    episodeTitle: String?,
    metaId: String?,
    video: MetaVideo?,
    fallbackStreamUrl: String
) {
    // All reads and writes use one database instance. nowSeconds is taken once, so every row
    // written in this call shares one timestamp, apart from the +1 further down.
    val database = AppDatabase.getInstance(appContext)
    val resumeDao = database.resumeDao()
    val nowSeconds = System.currentTimeMillis() / 1000

    // ── 1. Upsert resume point, falling back to the saved values ──
    run {
        // The existing row is read before it is overwritten, so missing arguments don't erase
        // stored values.
        val saved = resumeDao.getResumePoint(itemId)
        // Strings fall back to the saved row only when blank, and nullable fields only when null.
        // An empty title therefore keeps the saved title, or stays empty if no row exists.
        val resumeStreamUrl = if (streamUrl.isBlank()) saved?.streamUrl ?: "" else streamUrl
        val resumeTitle = if (title.isBlank()) saved?.title ?: "" else title
        val resumePosterUrl = posterUrl ?: saved?.posterUrl
        val resumeBackgroundUrl = backgroundUrl ?: saved?.backgroundUrl
        val resumeRating = rating ?: saved?.rating
        val resumeMeta = meta ?: saved?.meta
        val resumeCast = cast ?: saved?.cast
        val resumeDirector = director ?: saved?.director
        val resumeSynopsis = synopsis ?: saved?.synopsis
        val resumeLogoUrl = logoUrl ?: saved?.logoUrl
        val resumeAddonId = addonId ?: saved?.addonId
        // Season and episode count only when positive, so 0 or a negative value keeps the saved
        // number. For example, season 0 with a saved season 2 stores 2.
        val resumeSeason = if (season > 0) season else saved?.season
        val resumeEpisodeNum = if (episode > 0) episode else saved?.episodeNum
        val resumeEpisodeThumbnailUrl =
            thumbnailUrl ?: saved?.episodeThumbnailUrl

        val episodeTitleField = episodeTitle ?: saved?.episodeTitle
        // Position and duration are both 1 ms here, so this row does not hold a real playback
        // position.
        val entity = ResumePlaybackEntity(
            contentId = itemId,
            title = resumeTitle,
            positionMs = 1L,
            durationMs = 1L,
            updatedAtUnix = nowSeconds,
            streamUrl = resumeStreamUrl,
            posterUrl = resumePosterUrl,
            backgroundUrl = resumeBackgroundUrl,
            rating = resumeRating,
            meta = resumeMeta,
            cast = resumeCast,
            director = resumeDirector,
            synopsis = resumeSynopsis,
            logoUrl = resumeLogoUrl,
            season = resumeSeason,
            episodeNum = resumeEpisodeNum,
            episodeThumbnailUrl = resumeEpisodeThumbnailUrl,
            contentType = "series",
            addonType = "series",
            addonId = resumeAddonId,
            episodeTitle = episodeTitleField
        )
        resumeDao.upsert(entity)
    }

    // ── 2. Series detection ──
    val isSeries = metaId?.startsWith("series:") == true ||
            itemId.startsWith("series_")

    // ── 3. Mark the episode as watched ──
    // Series id: third part of the meta id, else the number after the "series_" prefix of the item id.
    val seriesId: Int? = if (isSeries) {
        // For example, metaId "series:abc:42" splits into three parts and yields 42. "series:abc"
        // has no third part and falls back to itemId, where "series_17_2_5" yields 17. A
        // non-numeric third part also falls back, and if both attempts fail seriesId is null.
        if (metaId != null) {
            val part = metaId.split(':').getOrNull(2)
            if (part != null) {
                part.toIntOrNull() ?: itemId.removePrefix("series_")
                    .substringBefore('_').toIntOrNull()
            } else {
                itemId.removePrefix("series_")
                    .substringBefore('_').toIntOrNull()
            }
        } else {
            itemId.removePrefix("series_")
                .substringBefore('_').toIntOrNull()
        }
    } else null

    // The watched row needs a series id plus a positive season and episode. Its content id joins
    // the three, so 17, 2 and 5 give "17_2_5".
    if (seriesId != null && season > 0 && episode > 0) {
        database.watchedEpisodeDao().upsert(
            WatchedEpisodeEntity(
                contentId = "${seriesId}_${season}_$episode",
                seriesId = seriesId,
                season = season,
                episodeNum = episode,
                watched = true,
                updatedAtUnix = nowSeconds
            )
        )
    }

    // ── 4. Keep only the current episode of the series among unfinished resume points ──
    val seriesTrackId = if (video != null) {
        // A video id starting with "series:" maps to the series_ id form, with a missing season or
        // episode becoming 0. Any other video id gets the addon_series_ prefix.
        if (video.id.startsWith("series:") && seriesId != null) {
            val videoSeason = video.season ?: 0
            val videoEpisode = video.episode ?: 0
            "series_${seriesId}_${videoSeason}_$videoEpisode"
        } else {
            "addon_series_${video.id}"
        }
    } else null

    // A non-series meta id uses the addon_series_ prefix followed by a colon, and a series id uses
    // the series_<id>_ prefix. The other argument is the video's track id, or itemId when there is
    // none.
    if (metaId != null && !isSeries) {
        resumeDao.deleteOtherUnfinishedForSeries("addon_series_$metaId:", seriesTrackId ?: itemId)
    } else if (seriesId != null) {
        resumeDao.deleteOtherUnfinishedForSeries("series_${seriesId}_", seriesTrackId ?: itemId)
    }

    // ── 5. Save the resume point of the current episode ──
    if (video != null && seriesTrackId != null) {
        // Prefer the episode's own description
        val episodeSynopsis =
            video.overview ?: video.description ?: synopsis
        // When cached series metadata exists, the meta line is built from the video's season,
        // episode and name plus the series name, genres, runtime, year and release. A blank series
        // runtime falls back to the video's runtime.
        val seriesMeta = if (metaId != null) AddonMetaCache.get("series", metaId) else null
        val metaLine = if (seriesMeta != null) {
            AddonMetaFormat.continueWatchingMetaLine(
                video.season,
                video.episode,
                video.displayName,
                seriesMeta.name ?: title,
                seriesMeta.genres,
                seriesMeta.runtime?.takeUnless { it.isBlank() } ?: video.runtime,
                seriesMeta.year,
                seriesMeta.released
            )
        } else {
            // Without cached metadata, the caller's meta string is kept.
            meta
        }
        val episodeResumeTitle =
            if (title.isBlank()) video.displayName else title
        // positionMs is 1000 when a fallback stream URL exists and 0 when it is blank. The
        // duration is 0 either way.
        resumeDao.upsert(
            ResumePlaybackEntity(
                contentId = seriesTrackId,
                title = episodeResumeTitle,
                positionMs = if (fallbackStreamUrl.isBlank()) 0L else 1000L,
                durationMs = 0L,
                updatedAtUnix = nowSeconds + 1, // sorts after the point saved above
                streamUrl = fallbackStreamUrl,
                posterUrl = posterUrl,
                backgroundUrl = backgroundUrl,
                rating = rating,
                meta = metaLine,
                cast = cast,
                director = director,
                synopsis = episodeSynopsis,
                logoUrl = logoUrl,
                season = video.season,
                episodeNum = video.episode,
                episodeThumbnailUrl = video.thumbnail,
                contentType = "series",
                addonType = "series",
                addonId = video.id,
                episodeTitle = video.displayName
            )
        )
    } else if (metaId != null && !isSeries) {
        // Without a video, a non-series meta id gets a row keyed addon_series_<metaId>, with an
        // empty stream URL and no season or episode.
        resumeDao.upsert(
            ResumePlaybackEntity(
                contentId = "addon_series_$metaId",
                title = title,
                positionMs = 1L,
                durationMs = 1L,
                updatedAtUnix = nowSeconds,
                streamUrl = "",
                posterUrl = posterUrl,
                backgroundUrl = backgroundUrl,
                rating = rating,
                meta = meta,
                cast = cast,
                director = director,
                synopsis = synopsis,
                logoUrl = logoUrl,
                season = null,
                episodeNum = null,
                contentType = "series",
                addonType = "series",
                addonId = metaId
            )
        )
    }

    // Push the watched status of server items; failures are ignored
    val serverItemId = itemId.removePrefix("addon_movie_")
        .removePrefix("addon_series_")
    // Both addon prefixes are stripped before the check, so "addon_series_X" is checked as "X".
    if (ServerIdCodec.isServerId(serverItemId)) {
        // runCatching discards any exception from creating the repository or pushing the status,
        // so the sync request below still runs.
        runCatching {
            val repository = ServerRepository(appContext)
            repository.pushWatchedStatus(serverItemId, true)
        }
    }

    // A sync is requested on every call, whether or not a server push happened.
    AccountSyncManager.requestSync(appContext)
}
