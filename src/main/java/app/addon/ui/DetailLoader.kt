/*
 * Suspends to collect, for the detail screen, all local resume entries, the Trakt playback keys
 * for the content, and Trakt episode playback entries matching its resolved IMDb or TMDB id.
 * Server ids return early with the resume entries only.
 */
package app.addon.ui

import app.tracking.TraktPlaybackEntry
import app.tracking.TraktSyncCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

suspend fun loadDetail(activity: AddonDetailActivity, serviceName: String): Triple<List<ResumePlaybackEntity>, Set<String>, List<TraktPlaybackEntry>> {
    val db = AppDatabase.getInstance(activity)
    // Load all local resume entries
    val resume = db.resumeDao().getAll()
    // Server content never touches the Trakt cache, so the second and third parts stay empty.
    if (ServerIdCodec.isServerId(activity.contentId)) return Triple(resume, emptySet(), emptyList())
    // Must run before the cache getters below read from it.
    TraktSyncCache.ensureLoaded(activity, serviceName)
    val contentId = activity.contentId
    val detail = activity.detail
    val playbackKeys = TraktSyncCache.getPlaybackKeys(activity, serviceName, contentId, detail?.imdbId, detail?.tmdbId)
    val ids = TraktSyncCache.resolveIds(activity.detail?.tmdbId, activity.contentId, activity.detail?.imdbId)
    val imdb = ids.first; val tmdb = ids.second
    // A null season or episode counts as -1. Season 0 episode 3 is kept, but episode 0 or a
    // missing season is dropped. An entry also needs a non-null resolved id that matches.
    val episodeEntries = TraktSyncCache.getPlaybackItems(activity, serviceName).filter { pb ->
        pb.type == "episode" && (pb.season ?: -1) >= 0 && (pb.episode ?: -1) > 0 &&
            ((imdb != null && pb.imdbId == imdb) || (tmdb != null && pb.tmdbId == tmdb))
    }
    return Triple(resume, playbackKeys, episodeEntries)
}
