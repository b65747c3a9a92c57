/*
 * Opens one portal series episode in the addon player. The stream URL is resolved on the IO
 * dispatcher. If the activity is still alive, the playback origin and a resume reference are
 * recorded and the player intent is built from series and episode metadata. Both records use the
 * same tracking key. Failures become a toast. The finally block always clears playbackOpening and
 * restores the given play label.
 */
package app.vod

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.ResumeReference
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

suspend fun SeriesDetailActivity.playEpisode(
    playlist: PlaylistEntity,
    portal: CatalogItem,
    portalCategory: CatalogItem?,
    portalItem: CatalogItem,
    seriesInfo: SeriesItem,
    episode: SeriesEpisode,
    resetToBeginning: Boolean,
    originalPlayLabel: CharSequence
) {
    try {
        // With no cached catalog, an empty library with module "series" is used; its module is
        // also stored in the resume reference below.
        val catalog = catalogCache ?: Library("series", emptyList())
        // Resolve the portal stream URL off the main thread.
        val resolvedUrl = withContext(Dispatchers.IO) {
            // A new repository and API client are built from the playlist on each call; a thrown
            // error skips to the catch block.
            ContentRepository(ChannelHelper.createApiClient(this@playEpisode, playlist)).streamUrl(catalog, portalItem)
        }

        // The activity may have finished, been recreated, or be tearing down while the
        // coroutine was running on another thread. Ignore the late result entirely.
        if (isFinishing || isDestroyed) return

        val episodeNum = episode.episodeNum
        // The key combines playlist, show, season and item ids, with a nullable season id; it is
        // reused in the cast addon id below.
        val seriesKey = ChannelHelper.buildStalkerStreamId(
            playlist.id, portal.id, portalCategory?.id, portalItem.id
        )
        // The same string keys the resume reference and is passed as the player's content id.
        val trackingKey = "series_stalker_$seriesKey"
        // Saved before the player starts and keyed by the resolved URL. The item's
        // classification wins over the show's.
        PlaybackOriginStore(this@playEpisode).saveOrigin(
            resolvedUrl,
            PlaybackAuthorisation.Origin(
                playlistId = playlist.id,
                categoryId = portal.category,
                classification = portalItem.classification ?: portal.classification
            )
        )
        // The reference keeps the ids and the full show, season and item objects, with savedAt in
        // milliseconds.
        ChannelHelper.saveResumeReference(
            this@playEpisode,
            trackingKey,
            ResumeReference(
                playlist = playlist.id,
                series = true,
                category = portal.category,
                show = portal.id,
                season = portalCategory?.id,
                item = portalItem.id,
                savedAt = System.currentTimeMillis(),
                showItem = portal,
                seasonItem = portalCategory,
                targetItem = portalItem,
                libraryModule = catalog.module
            )
        )
        // Splits on commas and slashes, then trims and drops empty parts: "Drama / Crime, "
        // becomes [Drama, Crime]; a null genre gives null.
        val genresList: List<String>? = seriesInfo.genre?.split(",", "/")
            ?.map { it.trim() }?.filter { it.isNotEmpty() }
        // Series runtime in minutes wins; otherwise episode seconds are integer-divided, for
        // example 2700 becomes "45m"; with neither, null.
        val durationText: String? = if (seriesInfo.runtime > 0) "${seriesInfo.runtime}m"
            else if (episode.durationSecs > 0) "${episode.durationSecs / 60}m" else null
        val yearText = seriesInfo.year?.toString()
        val metaLine = AddonMetaFormat.continueWatchingMetaLine(
            season = episode.season,
            episode = episodeNum,
            episodeTitle = episode.title,
            seriesName = seriesInfo.name,
            genres = genresList,
            runtime = durationText,
            releaseYear = yearText
        )
        // Blank cast or director text becomes null rather than a bare label.
        val castText = seriesInfo.cast?.let { if (it.isNotBlank()) "Cast: $it" else null }
        val directorText = seriesInfo.director?.let { if (it.isNotBlank()) "Director: $it" else null }
        // Takes the form "stalker:<playlistId>:<seriesKey>".
        val castAddonId = "stalker:${playlist.id}:$seriesKey"
        // Poster and thumbnail prefer the episode's image, and the synopsis prefers a non-blank
        // episode plot; both fall back to the series.
        val intent = AddonPlayerActivity.createIntent(
            this@playEpisode,
            streamUrl = resolvedUrl,
            contentId = trackingKey,
            title = seriesInfo.name,
            posterUrl = episode.posterUrl ?: seriesInfo.posterUrl,
            backdropUrl = seriesInfo.backdropUrl,
            rating = SeriesDetailActivity.formatRating(seriesInfo.rating),
            meta = metaLine,
            cast = castText,
            director = directorText,
            synopsis = episode.plot?.takeIf { it.isNotBlank() } ?: seriesInfo.plot,
            mediaType = "series",
            addonId = castAddonId,
            season = episode.season,
            episode = episode.episodeNum,
            episodeTitle = episode.title,
            episodeThumbnail = episode.posterUrl ?: seriesInfo.posterUrl,
            imdbId = seriesInfo.imdbId,
            tmdbId = seriesInfo.tmdbId
        )
        // The extra is only added when a restart is requested; otherwise it is absent.
        if (resetToBeginning) {
            intent.putExtra("extra_addon_player_start_from_zero", true)
        }
        startActivity(intent)
    } catch (e: Exception) {
        // The toast is shown only while the activity is alive; otherwise the error is dropped.
        if (!isFinishing && !isDestroyed) {
            Toast.makeText(this, "Could not open episode from portal.", Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Runs on every exit, including the early return, so the playback-opening flag is never
        // left set; the label is restored only for a live activity.
        playbackOpening = false
        if (!isFinishing && !isDestroyed) {
            buttonPlay.text = originalPlayLabel
        }
    }
}
