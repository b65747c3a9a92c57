/*
 * Starts playback of a VOD stream for a resume entry. The stream URL is resolved on the IO
 * dispatcher, and the playlist is recorded as that URL's origin. A player intent is then built
 * from the entry's metadata plus any cached ids and launched. With no URL, the detail screen opens
 * instead.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Runs in a coroutine; after the IO lookup it resumes on the caller's dispatcher, where openDetail
 * and startActivity run.
 */
suspend fun VodBrowseActivity.playVod(
    playlistId: Long,
    stream: VodStream,
    resume: ResumePlaybackEntity,
    position: Int,
    startOver: Boolean
) {
    // Resolve the stream URL off the main thread.
    val url = withContext(Dispatchers.IO) { loadPlaylistStreamUrl(playlistId, stream) }
    if (url.isNullOrBlank()) {
        // No playable URL: open the detail screen for this resume entry instead.
        openDetail(resume)
        return
    }
    // Remember which playlist this URL came from.
    PlaybackOriginStore(this).saveOrigin(url, PlaybackAuthorisation.Origin(playlistId))
    // For tmdbId, a positive cached id wins; a cached 0 or no cached entry falls back to the
    // stream's id, e.g. cached 0 and stream 123 gives 123.
    val cached = MetaLookup.getCachedVodDetail(playlistId, stream.vodId, stream.name)
        val intent = SyncCoordinator.buildAddonPlayerIntentWithDefaults(
            context      = this,
            streamUrl    = url,
            contentId    = resume.contentId,
            title        = resume.title,
            posterUrl    = resume.posterUrl,
            backdropUrl  = resume.backgroundUrl ?: resume.posterUrl,
            logo         = null,
            rating       = resume.rating,
            meta         = resume.meta,
            cast         = resume.cast,
            director     = resume.director,
            synopsis     = resume.synopsis,
            mediaType    = "movie",
            addonId      = resume.addonId ?: "vod:$playlistId:$position",
            season       = 0,
            episode      = 0,
            episodeTitle = null,
            imdbId       = cached?.imdbId,
            tmdbId       = (cached?.tmdbId ?: 0).takeIf { it > 0 } ?: stream.tmdbId
        )
        // "Watch from start"
        if (startOver) {
            intent.putExtra("extra_addon_player_start_from_zero", true)
        }
        startActivity(intent)
}
