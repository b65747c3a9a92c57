/*
 * Sets the watched state for a batch of episodes in the local resume table, then mirrors it to a
 * media server for episodes with server ids. Both the upsert and the delete key each row by
 * "addon_series_" plus the episode id, so marking and unmarking the same episode hit the same row.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * Marks the given episodes as watched (resume entries stored at 1/1) or
 * unwatched (resume entries removed), then mirrors the state to the server.
 */
internal suspend fun AddonDetailActivity.setEpisodesWatched(
    episodes: List<MetaVideo>,
    watched: Boolean,
    seasonNumber: Int,
) {
    val dao = AppDatabase.getInstance(this).resumeDao()
    // Each watched episode gets a full resume row built from the episode itself, with detail and
    // the activity's fallback fields filling gaps. Season falls back to seasonNumber, and the
    // episode number falls back to number and then 0.
    if (watched) {
        episodes.forEach {
            dao.upsert(
                ResumePlaybackEntity(
                    contentId        = "addon_series_${it.id}",
                    title            = detail?.name ?: contentName,
                    positionMs       = 1L,
                    durationMs       = 1L,
                    updatedAtUnix        = System.currentTimeMillis() / 1000,
                    streamUrl        = "",
                    posterUrl        = fallbackPoster ?: it.thumbnail,
                    backgroundUrl    = fallbackBackground,
                    rating       = detail?.imdbRating,
                    meta         = AddonMetaFormat.metaLine(
                        it.released ?: detail?.released, detail?.year,
                        it.runtime ?: detail?.runtime, detail?.genres,
                    ),
                    cast         = detail?.castNames?.takeIf { names -> names.isNotEmpty() }
                        ?.let { v -> "Cast: ${v.joinToString(", ")}" },
                    director     = detail?.directorNames?.takeIf { names -> names.isNotEmpty() }
                        ?.let { v -> "Director: ${v.joinToString(", ")}" },
                    synopsis         = it.overview ?: it.description ?: detail?.description,
                    logoUrl          = detail?.logo,
                    season     = it.season ?: seasonNumber,
                    episodeNum    = it.episode ?: it.number ?: 0,
                    episodeThumbnailUrl = it.thumbnail,
                    contentType       = "series",
                    addonType         = "series",
                    addonId          = it.id,
                    episodeTitle     = it.displayName,
                )
            )
        }
    } else {
        // Unwatching deletes the row outright, so any real resume position stored for that episode
        // is lost as well.
        episodes.forEach { dao.deleteByContentId("addon_series_${it.id}") }
    }
    // Push the watched state for episodes whose ids belong to a media server;
    // failures are ignored.
    val serverRepository = ServerRepository(this)
    // Runs after the local change, so a failed push leaves the local state as set. Each push is
    // wrapped on its own, so one failure does not stop the remaining episodes.
    episodes.forEach {
        if (ServerIdCodec.isServerId(it.id)) {
            runCatching { serverRepository.pushWatchedStatus(it.id, watched) }
        }
    }
}
