/*
 * Records that a resume entry was played and queues follow-up work. save first upserts the entity
 * with a fresh updatedAt timestamp in Unix seconds. For series entries it then clears other
 * unfinished episodes of the same series and may queue the next released episode. Last, it either
 * pushes a watched status to a server, returning the runCatching Result, or builds a tracking item
 * from cached addon metadata and starts a background scrobble stop, returning Unit.
 */
package app.addon.ui

import app.kotlin.SyncCoordinator
import app.tracking.ScrobbleSync
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

internal class ResumePlaybackSaver(
    private val context: ContentMenuBuilder,
    private val entity: ResumePlaybackEntity,
) {

    suspend fun save(scope: CoroutineScope): Any {
        val dao = AppDatabase.getInstance(context.context).resumeDao()

        val progressPosMs = 1L
        val progressRuntimeMs = 1L

        dao.upsert(entity.copy(
            positionMs = progressPosMs,
            durationMs = progressRuntimeMs,
            updatedAtUnix = java.lang.System.currentTimeMillis() / 1000
        ))

        // This runs before the server or tracking branch, so the next-episode entry is written
        // whichever branch follows.
        if (isSeriesEntry()) {
            saveSeriesEpisode(dao)
        }

        // Without an addonId, both prefixes are stripped from contentId; for example,
        // "addon_movie_tt1" becomes "tt1".
        val effectiveAddonId = entity.addonId
            ?: entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_")

        val isServer = tv.mitalin.iptv.server.ServerIdCodec.isServerId(effectiveAddonId)
        if (isServer) {
            // An exception from the push is captured in the returned Result instead of propagating
            // out of save.
            return runCatching<Unit> {
                val repo = tv.mitalin.iptv.server.ServerRepository(context.context)
                repo.pushWatchedStatus(effectiveAddonId, true)
            }
        } else {
            // Series ids lose their episode suffix, so the cache lookup uses the series id.
            val addonIdExtracted = if (isSeriesEntry()) stripSeriesEpisodeSuffix(effectiveAddonId, movieSeriesId = true) else effectiveAddonId
            // Series always look up as "series"; other entries use addonType, then contentType,
            // then "movie".
            val mType = if (isSeriesEntry()) "series" else (entity.addonType ?: entity.contentType ?: "movie")
            val detail = AddonMetaCache.get(mType, addonIdExtracted)
            // Only the first four characters are parsed, so "2019-2021" gives 2019; non-numeric
            // text gives null.
            val year = detail?.year?.take(4)?.toIntOrNull()

            val trackingItem = SyncCoordinator.parseAddonContentId(
                contentId = effectiveAddonId,
                title = entity.title,
                isSeries = isSeriesEntry(),
                season = entity.season,
                episode = entity.episodeNum,
                episodeTitle = entity.episodeTitle,
                year = year,
                imdbId = detail?.imdbId,
                tmdbId = detail?.tmdbId
            )
            ScrobbleSync.scrobbleStopInBackground(
                context.context,
                trackingItem
            )
            return Unit
        }
    }

    /**
     * A season alone marks an entry as a series, even when both type fields are null.
     */
    private fun isSeriesEntry(): Boolean =
        tv.mitalin.iptv.addon.isSeriesType(entity.contentType) ||
            tv.mitalin.iptv.addon.isSeriesType(entity.addonType) ||
            entity.contentId.startsWith("addon_series_", ignoreCase = true) ||
            entity.season != null

    @Suppress("SwallowedException")
    private suspend fun saveSeriesEpisode(dao: tv.mitalin.iptv.data.db.ResumeDao) {
        // A blank addonId is treated like a missing one.
        val sourceId = entity.addonId?.takeIf { it.isNotBlank() }
            ?: entity.contentId.removePrefix("addon_series_")
        val seriesId = stripSeriesEpisodeSuffix(sourceId, movieSeriesId = true)
        // For seriesId "tt1" the prefix is "addon_series_tt1:".
        val prefix = "addon_series_" + seriesId + ":"
        // This runs before the metadata fetch, so it still happens when the lookup below fails.
        dao.deleteOtherUnfinishedForSeries(prefix, entity.contentId)

        try {
            val addonStore = tv.mitalin.iptv.addon.AddonStore(context.context)
            val addonRepo = tv.mitalin.iptv.addon.AddonRepository(addonStore)
            val meta = addonRepo.meta("series", seriesId)
            val episodes = meta?.videos
                ?.filter { it.isEpisode }
                ?.sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: it.number ?: 0 }))
                .orEmpty()
            // Whether any episode carries a date sets the default passed to isDateAfter for the
            // next episode's date.
            val hasReleaseDates = episodes.any { ep ->
                !(ep.released ?: ep.firstAired).isNullOrBlank()
            }
            // A null entity.season never equals (ep.season ?: 0), so such entries find no match.
            val currentIdx = episodes.indexOfFirst { ep ->
                (ep.season ?: 0) == entity.season &&
                    (ep.episode ?: ep.number ?: 0) == entity.episodeNum
            }
            // Nothing is queued when the current episode is missing or is the last one.
            if (currentIdx < 0 || currentIdx + 1 >= episodes.size) return

            val next = episodes[currentIdx + 1]
            val nextRelease = next.released ?: next.firstAired
            // The next episode is only queued once it has been released.
            if (tv.mitalin.iptv.util.DateTimeParser.isDateAfter(
                    nextRelease,
                    default = hasReleaseDates,
                )
            ) return

            // The synopsis uses the episode overview, then its description, then the series
            // description, then the existing synopsis.
            val synopsis = next.overview ?: next.description ?: meta?.description ?: entity.synopsis
            val meta2 = AddonMetaFormat.metaLine(
                next.released ?: meta?.released,
                meta?.year,
                next.runtime ?: meta?.runtime,
                meta?.genres,
            )

            // The next episode is stored with position and duration 0. For example, cast names
            // ["A","B"] become "Cast: A, B" unless the entity already has cast text.
            dao.upsert(ResumePlaybackEntity(
                "addon_series_${next.id}",
                entity.title.ifBlank { meta?.name?.ifBlank { next.displayName } ?: next.displayName },
                0L,
                0L,
                java.lang.System.currentTimeMillis() / 1000,
                "",
                entity.posterUrl ?: meta?.poster,
                entity.backgroundUrl ?: meta?.background,
                entity.rating ?: meta?.imdbRating,
                meta2.ifBlank { entity.meta },
                entity.cast
                    ?: meta?.castNames?.takeIf { it.isNotEmpty() }?.let { "Cast: ${it.joinToString(", ")}" },
                entity.director
                    ?: meta?.directorNames?.takeIf { it.isNotEmpty() }?.let { "Director: ${it.joinToString(", ")}" },
                synopsis,
                entity.logoUrl ?: meta?.logo,
                next.season,
                next.episode ?: next.number ?: 0,
                next.thumbnail,
                "series",
                "series",
                next.id,
                next.displayName,
            ))
        } catch (e: Exception) {
            // The next-episode lookup is optional; its failures are ignored.
        }
    }
}
