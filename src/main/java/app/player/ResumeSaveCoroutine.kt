/*
 * Saves a resume point for a content key by merging fresh values from the player activity with the
 * row already stored, then upserts the merged row. Position or duration values of zero or less,
 * and null or blank fresh fields, fall back to the stored row. The metadata line is built from
 * AddonMetaCache when an entry exists. After the write, a series play deletes other unfinished
 * episodes of the same series. For server content, progress and possibly watched status are pushed
 * with errors swallowed, and then AccountSyncManager is notified.
 */
package app.player

import android.content.Context
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * key is expected to start with "addon_series_" or "addon_movie_". isCompleted only matters when
 * shouldPushServerPlayback is false.
 */
suspend fun saveResumeState(
    resumeDao: ResumeDao,
    key: String,
    position: Long,
    dur: Long,
    activity: AddonPlayerActivity,
    fbEpisodeTitle: String?,
    fbEpisodeThumbnailUrl: String?,
    isServerContent: Boolean,
    appContext: Context,
    shouldPushServerPlayback: Boolean,
    isCompleted: Boolean
) {
    // The stored row supplies the fallback for every field and is null when nothing was saved for
    // key yet.
    val existing = resumeDao.getResumePoint(key)
    var effectivePosition = position
    // Zero or less counts as no position: position 0 with a stored 45000 keeps 45000, and with no
    // stored row it becomes 0.
    if (effectivePosition <= 0) {
        effectivePosition = existing?.positionMs ?: 0L
    }
    var effectiveDuration = dur
    if (effectiveDuration <= 0) {
        effectiveDuration = existing?.durationMs ?: 0L
    }

    // Uses addonId2 when it is set, otherwise the key without its prefix (for example
    // "addon_movie_abc" gives "abc"), then passes the result through stripSeriesEpisodeSuffix with
    // isSeries.
    val addonVideoId = (activity.addonId2
        ?: key.removePrefix("addon_series_")
            .removePrefix("addon_movie_"))
        .let { stripSeriesEpisodeSuffix(it, activity.isSeries) }
    val metaType = activity.mediaType
    // The cache lookup needs both the id and the type to be non-blank; otherwise the meta line
    // falls back below.
    val cachedMeta =
        if (!addonVideoId.isNullOrBlank() && !metaType.isNullOrBlank()) {
            AddonMetaCache.get(metaType, addonVideoId)
        } else {
            null
        }

    // Prefer the freshly resolved values; the stored entity is only a fallback.
    val resolvedTitle = fbEpisodeTitle ?: existing?.episodeTitle
    // A season or episode number of 0 or less counts as unknown and keeps the stored value, which
    // may be null.
    val resolvedSeason = if (activity.currentSeason > 0) {
        activity.currentSeason
    } else {
        existing?.season
    }
    val resolvedEpisode = if (activity.currentEpisode > 0) {
        activity.currentEpisode
    } else {
        existing?.episodeNum
    }

    // A blank cached series name is replaced by the activity description.
    val richMeta =
        if (cachedMeta != null) {
            // Built from the cached addon detail
            AddonMetaFormat.continueWatchingMetaLine(
                season = resolvedSeason,
                episode = resolvedEpisode,
                episodeTitle = resolvedTitle,
                seriesName = cachedMeta.name.ifBlank { activity.description },
                genres = cachedMeta.genres,
                runtime = cachedMeta.runtime,
                releaseDate = cachedMeta.released,
                releaseYear = cachedMeta.year
            )
        } else {
            // Non-blank value from the player, else keep what's saved.
            activity.fallbackYear.takeIf { !it.isNullOrBlank() } ?: existing?.meta
        }
    // title and streamUrl end in an empty string when neither the fresh nor the stored value
    // exists, so they are never null. updatedAtUnix is in seconds.
    val newEntity = ResumePlaybackEntity(
        contentId = key,
        title = activity.description.takeIf { !it.isNullOrBlank() } ?: existing?.title ?: "",
        positionMs = effectivePosition,
        durationMs = effectiveDuration,
        updatedAtUnix = System.currentTimeMillis() / 1000,
        // Blank fresh values never overwrite a previously saved one.
        streamUrl = activity.contentId.takeIf { !it.isNullOrBlank() } ?: existing?.streamUrl ?: "",
        posterUrl = activity.posterUrl?.takeIf { !it.isNullOrBlank() } ?: existing?.posterUrl,
        backgroundUrl = activity.addonId.takeIf { !it.isNullOrBlank() } ?: existing?.backgroundUrl,
        rating = activity.fallbackRating.takeIf { !it.isNullOrBlank() } ?: existing?.rating,
        meta = richMeta,
        cast = activity.fallbackRuntime.takeIf { !it.isNullOrBlank() } ?: existing?.cast,
        director = activity.contentKey.takeIf { !it.isNullOrBlank() } ?: existing?.director,
        synopsis = activity.episodeSubtitle.takeIf { !it.isNullOrBlank() } ?: existing?.synopsis,
        logoUrl = activity.fallbackGenre.takeIf { !it.isNullOrBlank() } ?: existing?.logoUrl,
        season = resolvedSeason,
        episodeNum = resolvedEpisode,
        episodeThumbnailUrl = fbEpisodeThumbnailUrl ?: existing?.episodeThumbnailUrl,
        contentType = activity.mediaType ?: existing?.contentType,
        addonType = activity.mediaType ?: existing?.addonType,
        addonId = activity.addonId2 ?: existing?.addonId,
        episodeTitle = resolvedTitle
    )
    // The row is written before the cleanup below, which spares key itself.
    resumeDao.upsert(newEntity)
    // For series plays, remove other unfinished episodes of the same series,
    // keeping the entry that was just written.
    if (activity.isSeries &&
        activity.mediaType.equals("series", ignoreCase = true) &&
        key.startsWith("addon_series_")
    ) {
        // When resolveContentId(null) returns null, no rows are deleted.
        val baseSeriesId = activity.resolveContentId(null)
        if (baseSeriesId != null) {
            // The trailing colon limits matches to that exact series: base "abc" matches
            // "addon_series_abc:x" but not "addon_series_abcd:x".
            val parityPrefix = "addon_series_$baseSeriesId:"
            resumeDao.deleteOtherUnfinishedForSeries(parityPrefix, key)
        }
    }

    val serverId = key.removePrefix("addon_movie_").removePrefix("addon_series_")
    // Sync runs only for server content whose key, with its prefix removed, passes
    // ServerIdCodec.isServerId.
    if (isServerContent && ServerIdCodec.isServerId(serverId)) {
        // Any Throwable from building the repository or pushing is swallowed, so a sync failure
        // never undoes or fails the local save above.
        try {
            val syncRepo = ServerRepository(appContext)
            // stop is the inverse of shouldPushServerPlayback.
            syncRepo.pushPlaybackProgress(
                id = serverId,
                positionMs = effectivePosition,
                durationMs = effectiveDuration,
                stop = !shouldPushServerPlayback,
            )
            // Watched status is sent only with a stop push and only when isCompleted is true.
            if (!shouldPushServerPlayback && isCompleted) {
                syncRepo.pushWatchedStatus(serverId, true)
            }
        } catch (e: Throwable) {
            // Ignore cloud sync errors
        }
    }
    // This runs whenever isServerContent is true, even if the push failed or the id was not
    // accepted as a server id.
    if (isServerContent) {
        AccountSyncManager.onPlaybackSaved(appContext)
    }
}
