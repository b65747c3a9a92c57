/*
 * Opens a stalker portal VOD item in the addon player from the detail screen. The portal stream
 * URL is fetched on the IO dispatcher. Then the URL's origin and a resume reference are stored
 * under a key built from the playlist and item ids. Finally a player intent is filled from the
 * loaded detail, using the stream's own fields where the detail lacks a value. The finally block
 * always clears openingPlayer and, while the activity is alive, restores the play button label, so
 * callers can set both before the call.
 */
package app.vod

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.ResumeReference
import tv.mitalin.iptv.data.CatalogItem as StalkerItem
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.Library as StalkerSection
import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodDetailActivity

// Resolves the portal stream of a stalker VOD item and opens it in the addon player;
// the play button label is restored afterwards.
suspend fun VodDetailActivity.playStalkerDirect(
    entity: PlaylistEntity,
    item: StalkerItem,
    stream: VodStream,
    forceFromStart: Boolean,
    originalLabel: CharSequence?,
) {
    try {
        // With no held section, a "vod" section with an empty list is used, so the URL lookup and
        // the resume reference's libraryModule still get a module.
        val section = sessionHolder ?: StalkerSection("vod", emptyList())
        val streamUrl = withContext(Dispatchers.IO) {
            ContentRepository(ChannelHelper.createApiClient(this@playStalkerDirect, entity)).streamUrl(section, item)
        }
        // The activity can close while the network call runs; returning here skips saving and
        // launching, and the finally block still resets openingPlayer.
        if (isFinishing || isDestroyed) return
        // Both null arguments stay null for a movie; the same key feeds the resume content id and
        // the addonId, so the two match.
        val cacheKey = ChannelHelper.buildStalkerKey(entity.id, null, null, item.id)
        // An item without a category is saved with the category "*" in its origin.
        PlaybackOriginStore(this@playStalkerDirect).saveOrigin(
            streamUrl,
            PlaybackAuthorisation.Origin(playlistId = entity.id, categoryId = item.category ?: "*"),
        )
        ChannelHelper.saveResumeReference(
            this@playStalkerDirect,
            "vod_stalker_$cacheKey",
            ResumeReference(
                playlist = entity.id,
                series = false,
                category = item.category,
                show = null,
                season = null,
                item = item.id,
                savedAt = System.currentTimeMillis(),
                showItem = null,
                seasonItem = null,
                targetItem = item,
                libraryModule = section.module,
            ),
        )
        // The detail property is read once, so every fallback below sees the same value.
        val detail = detail
        // Runtime comes from the detail whenever one exists, even if its runtime is null, while
        // the other fields fall back field by field. The detail's tmdbId counts only when
        // positive, then the stream's, else 0; e.g. detail 0 and stream 550 give 550, detail null
        // and stream -1 give 0. Blank cast or director text becomes null rather than a bare label.
        val intent = SyncCoordinator.buildAddonPlayerIntentWithDefaults(
            context = this@playStalkerDirect,
            streamUrl = streamUrl,
            contentId = "vod_stalker_$cacheKey",
            title = stream.name,
            posterUrl = detail?.posterUrl ?: stream.posterUrl,
            backdropUrl = detail?.backdropUrl ?: stream.backdropUrl,
            rating = VodDetailActivity.formatRating(detail?.rating ?: stream.rating),
            meta = VodDetailActivity.buildMetaLine(detail?.year ?: stream.year, if (detail != null) detail.runtimeSecs else stream.runtimeSecs, detail?.genre ?: stream.genre),
            cast = (detail?.cast ?: stream.cast)?.takeUnless { it.isBlank() }?.let { "Cast: $it" },
            director = (detail?.director ?: stream.director)?.takeUnless { it.isBlank() }?.let { "Director: $it" },
            synopsis = detail?.synopsis ?: stream.synopsis,
            mediaType = "movie",
            addonId = "stalker:${entity.id}:$cacheKey",
            tmdbId = (detail?.tmdbId?.takeIf { tmdbId -> tmdbId > 0 } ?: stream.tmdbId).takeIf { tmdbId -> tmdbId > 0 } ?: 0,
        )
        // Only a forced start adds this extra; otherwise the player gets no instruction about the
        // start position.
        if (forceFromStart) {
            intent.putExtra("extra_addon_player_start_from_zero", true)
        }
        startActivity(intent)
    } catch (error: Exception) {
        // The toast is shown only while the activity is still alive.
        if (!isFinishing && !isDestroyed) {
            Toast.makeText(this@playStalkerDirect, "Could not open stream from portal.", Toast.LENGTH_SHORT).show()
        }
    } finally {
        // This is reset here so that success, failure and the early return all clear the flag.
        openingPlayer = false
        if (!isFinishing && !isDestroyed) {
            buttonPlay.text = originalLabel
        }
    }
}
