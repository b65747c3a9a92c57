package tv.mitalin.iptv.ui.vod

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import browse.BrowseItem
import app.addon.ui.CardRowAdapter
import app.addon.ui.NextUpEpisode
import app.addon.ui.ResumeItem
import catalog.CategoryLoadCoroutine
import app.vod.MetaLookup
import app.vod.PlayVodCoroutine
import app.vod.RefreshHomeRowsCoroutine
import app.vod.VodBrowseSetup
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.ui.DialogHelper
import app.ui.NavigationTarget
import app.kotlin.SupportUtils
import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream

class VodBrowseActivity : HostActivity() {

    lateinit var layoutStore: AddonLayoutStore
    /**
     * Compared against "series" to switch between series and movie behaviour.
     */
    var contentType = "movies"

    // Cached items by id
    @Volatile var vodStreamsById: Map<Int, VodStream> = emptyMap()
    @Volatile var cachedBackdrops: Map<Int, SeriesItem> = emptyMap()
    val pendingLoads = ConcurrentHashMap<Any, Any>()

    lateinit var titleView: TextView
    lateinit var imageBackdrop: ImageView
    lateinit var backdropView: ImageView
    lateinit var genreView: TextView
    lateinit var buttonPlaylistSelector: TextView
    lateinit var synopsisText: TextView
    lateinit var directorText: TextView
    lateinit var castText: TextView
    lateinit var headerText: TextView
    lateinit var recyclerRows: RecyclerView

    var currentContentKey: String? = null

    lateinit var homeAdapter: CardRowAdapter
    lateinit var dimOverlay: View
    lateinit var railContainer: LinearLayout

    // Category loading state
    var categoryLoadJob: Job? = null
    var playlists: List<PlaylistEntity> = emptyList()
    var pendingList: List<Any> = emptyList()
    var playlistId: Long = 0L
    var emptyList: List<Any> = emptyList()
    var activeSource: Library? = null
    var currentItemIndex = 0

    // ── Detail navigation and playback ───────────────────────────────────────

    fun openDetail(entity: ResumePlaybackEntity) {
        if (isSeriesEntity(entity)) {
            val addonId = entity.addonId
            // An addon id of the form "series:<playlist>:<series>" supplies both ids, so
            // "series:12:345" opens series 345 from playlist 12. If the id is missing or fails to
            // parse, the current playlistId is used.
            val targetPlaylistId = addonId?.removePrefix("series:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
            val seriesId = (if (addonId != null) {
                // Fallback order: the addon id's second field, then the last "_" segment of a
                // "vod_series_" content id ("vod_series_7_345" gives 345), then the first segment
                // of a "series_" id. If none parse, the id is 0.
                addonId.removePrefix("series:").split(":").getOrNull(1)?.toIntOrNull()
            } else null) ?: entity.contentId.removePrefix("vod_series_").let { it.substringAfterLast('_', it).substringBefore(':') }.toIntOrNull()
                ?: entity.contentId.removePrefix("series_").substringBefore('_').toIntOrNull() ?: 0
            // The cache is only consulted when both ids are positive. Otherwise every extra falls
            // back to the entity's own title and poster, and the rest stay null.
            val cached = if (seriesId > 0 && targetPlaylistId > 0) MetaLookup.getCachedSeriesInfo(targetPlaylistId, seriesId, entity.title) else null
            startActivity(Intent(this, SeriesDetailActivity::class.java).apply {
                putExtra("extra_series_id", seriesId)
                putExtra("extra_name", cached?.name ?: entity.title)
                putExtra("extra_playlist_id", targetPlaylistId)
                putExtra("extra_poster", cached?.posterUrl ?: entity.posterUrl)
                putExtra("extra_background", cached?.backdropUrl ?: entity.posterUrl)
                putExtra("extra_logo", cached?.logoUrl)
                putExtra("extra_rating", cached?.rating)
                putExtra("extra_cast", cached?.cast)
                putExtra("extra_director", cached?.director)
                putExtra("extra_synopsis", cached?.plot)
                putExtra("extra_target_season", entity.season)
                putExtra("extra_target_episode", entity.episodeNum)
            })
            // Passing zero for both animations removes the activity transition.
            overridePendingTransition(0, 0)
        } else {
            val addonId = entity.addonId
            // For movies the stream id is the last ':' field and the playlist is the first, so
            // "vod:12:678" plays stream 678 from playlist 12.
            val targetPlaylistId = addonId?.removePrefix("vod:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
            val streamId = (if (addonId != null) {
                addonId.removePrefix("vod:").substringAfterLast(':').toIntOrNull()
            } else null) ?: entity.contentId.removePrefix("vod_movie_").let { it.substringAfterLast('_', it).toIntOrNull() }
                ?: entity.contentId.removePrefix("vod_").toIntOrNull() ?: 0
            val cached = if (streamId > 0 && targetPlaylistId > 0) MetaLookup.getCachedVodDetail(targetPlaylistId, streamId, entity.title) else null
            startActivity(Intent(this, VodDetailActivity::class.java).apply {
                putExtra("extra_stream_id", streamId)
                putExtra("extra_name", cached?.name ?: entity.title)
                putExtra("extra_playlist_id", targetPlaylistId)
                putExtra("extra_poster", cached?.posterUrl ?: entity.posterUrl)
                putExtra("extra_background", cached?.backdropUrl ?: entity.posterUrl)
                putExtra("extra_logo", cached?.logoUrl)
                putExtra("extra_rating", cached?.rating)
                putExtra("extra_cast", cached?.cast)
                putExtra("extra_director", cached?.director)
                putExtra("extra_synopsis", cached?.synopsis)
            })
            overridePendingTransition(0, 0)
        }
    }

    @Suppress("DEPRECATION")
    fun playEntity(entity: ResumePlaybackEntity, startFromZero: Boolean) {
        // The Stalker path takes precedence. When it reports the title as handled, nothing below
        // runs and currentContentKey is left unchanged.
        if (SupportUtils.openStalkerTitle(this, entity.contentId, startFromZero)) return

        // Content key used for resume
        currentContentKey = buildContentKey(entity)

        val isSeries = isSeriesEntity(entity)
        if (entity.streamUrl.isNotBlank()) {
            PlaybackOriginStore(this).saveOrigin(entity.streamUrl, PlaybackAuthorisation.Origin(playlistId))

            // Resolve TMDB/IMDB IDs
            var resolvedTmdbId = 0
            var resolvedImdbId: String? = null
            if (isSeries) {
                val addonId = entity.addonId
                val targetPlaylistId = addonId?.removePrefix("series:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
                val seriesId = (if (addonId != null) {
                    addonId.removePrefix("series:").split(":").getOrNull(1)?.toIntOrNull()
                } else null) ?: entity.contentId.removePrefix("vod_series_").let { it.substringAfterLast('_', it).substringBefore(':') }.toIntOrNull()
                    ?: entity.contentId.removePrefix("series_").substringBefore('_').toIntOrNull() ?: 0
                val cached = if (seriesId > 0 && targetPlaylistId > 0) MetaLookup.getCachedSeriesInfo(targetPlaylistId, seriesId, entity.title) else null
                val seriesItem = cachedBackdrops[seriesId]
                resolvedImdbId = cached?.imdbId ?: seriesItem?.imdbId
                // A cached tmdbId of 0 is treated as absent, so the id from cachedBackdrops is
                // used. 0 is passed when neither source has one.
                resolvedTmdbId = cached?.tmdbId?.takeIf { it > 0 } ?: seriesItem?.tmdbId ?: 0
            } else {
                val addonId = entity.addonId
                val targetPlaylistId = addonId?.removePrefix("vod:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
                val streamId = (if (addonId != null) {
                    addonId.removePrefix("vod:").substringAfterLast(':').toIntOrNull()
                } else null) ?: entity.contentId.removePrefix("vod_movie_").let { it.substringAfterLast('_', it).toIntOrNull() }
                    ?: entity.contentId.removePrefix("vod_").toIntOrNull() ?: 0
                val cached = if (streamId > 0 && targetPlaylistId > 0) MetaLookup.getCachedVodDetail(targetPlaylistId, streamId, entity.title) else null
                val stream = vodStreamsById[streamId]
                // Movies take their imdbId only from the detail cache. Only the tmdbId can come
                // from the cached stream.
                resolvedImdbId = cached?.imdbId
                resolvedTmdbId = cached?.tmdbId?.takeIf { it > 0 } ?: stream?.tmdbId ?: 0
            }

            val intent = SyncCoordinator.buildAddonPlayerIntentWithDefaults(
                context = this,
                streamUrl = entity.streamUrl,
                contentId = entity.contentId,
                title = entity.title,
                posterUrl = entity.posterUrl,
                backgroundUrl = entity.backgroundUrl ?: entity.posterUrl,
                rating = entity.rating,
                meta = entity.meta,
                cast = entity.cast,
                director = entity.director,
                synopsis = entity.synopsis,
                contentType = if (isSeries) "series" else "movie",
                addonId = entity.addonId,
                season = entity.season ?: -1,
                episode = entity.episodeNum ?: -1,
                episodeTitle = entity.episodeTitle,
                episodeThumb = entity.episodeThumbnailUrl ?: entity.posterUrl,
                imdbId = resolvedImdbId,
                tmdbId = resolvedTmdbId
            )
            if (startFromZero) {
                intent.putExtra("extra_addon_player_start_from_zero", true)
            }
            startActivity(intent)
        } else {
            // No stream URL: series open their detail page, movies are resolved from the cached stream when possible
            if (isSeries) {
                openDetail(entity)
            } else {
                val addonId = entity.addonId
                val targetPlaylistId = addonId?.removePrefix("vod:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
                val streamId = (if (addonId != null) {
                    addonId.removePrefix("vod:").substringAfterLast(':').toIntOrNull()
                } else null) ?: entity.contentId.removePrefix("vod_movie_").let { it.substringAfterLast('_', it).toIntOrNull() }
                    ?: entity.contentId.removePrefix("vod_").toIntOrNull() ?: 0
                val stream = vodStreamsById[streamId]
                // Direct playback needs the stream in vodStreamsById and a positive playlist id.
                // Without them the detail page opens instead.
                if (stream != null && targetPlaylistId > 0) {
                    lifecycleScope.launch(
                        block = PlayVodCoroutine(this, targetPlaylistId, stream, entity, streamId, startFromZero)
                    )
                } else {
                    openDetail(entity)
                }
            }
        }
    }

    fun reloadHomeRows() {
        val id = playlistId
        // With no active playlist or no rows on screen there is nothing to refresh.
        if (id <= 0) return
        val rows = homeAdapter.rows
        if (rows.isEmpty()) return
        lifecycleScope.launch(block = RefreshHomeRowsCoroutine(this, rows, contentType, id))
    }

    fun showNonTvPrompt() {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        val isTvMode = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val hasLeanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        // The floating bar is shown only when neither the UI mode nor the package features
        // identify a TV device.
        if (isTvMode || hasLeanback) return
        DialogHelper.showFloatingBar(this, NavigationTarget.VOD, "home", contentType == "series",
            VodBrowseSetup(this, 4), null, VodBrowseSetup(this, 5), VodBrowseSetup(this, 6),
            VodBrowseSetup(this, 7), VodBrowseSetup(this, 8), null, VodBrowseSetup(this, 9))
    }

    // ── Companion / utilities ────────────────────────────────────────────────

    companion object {
        fun playbackKey(item: BrowseItem): String? {
            return when (item) {
                is ResumeItem -> buildContentKey(item.entity)
                is NextUpEpisode -> "series:${item.seriesId.substringBefore(':')}"
                else -> null
            }
        }

    fun buildContentKey(entity: ResumePlaybackEntity): String {
        // An entity counts as a series if it has a positive season or is typed "series" in either
        // field. Season 0 or null alone does not make it a series.
        val isSeries = (entity.season != null && entity.season > 0)
                || entity.contentType == "series"
                || entity.addonType == "series"
        return if (isSeries) {
            // Keys keep the raw id text rather than a parsed number. Both "series:12:345" and
            // "series:345" give "series:345", and the content-id fallback maps "vod_series_7_345"
            // to the same key.
            val seriesId = (if (entity.addonId != null) {
                entity.addonId.removePrefix("series:").split(":").getOrNull(1)?.takeIf { it.isNotBlank() }
                    ?: entity.addonId.removePrefix("series:").substringBefore(':').takeIf { it.isNotBlank() }
            } else null)
                ?: entity.contentId.removePrefix("vod_series_").removePrefix("series_").let { it.substringAfterLast('_', it).substringBefore(':') }
            "series:$seriesId"
        } else {
            val streamId = if (entity.addonId != null) {
                // "vod:12:678" gives "movie:678". An addon id that leaves a blank tail, such as
                // "vod:", falls back to the content id instead.
                entity.addonId.removePrefix("vod:").substringAfterLast(':').takeIf { it.isNotBlank() }
                    ?: entity.contentId.removePrefix("vod_movie_").removePrefix("vod_").let { it.substringAfterLast('_', it) }
            } else {
                entity.contentId.removePrefix("vod_movie_").removePrefix("vod_").let { it.substringAfterLast('_', it) }
            }
            "movie:$streamId"
        }
    }

    fun formatRating(rating: String?): String {
        if (rating.isNullOrBlank()) return ""
        val v = rating.toDoubleOrNull() ?: return ""
        if (v <= 0) return ""
        // Formatting uses the default locale, so "7.46" shows as "7.5" or "7,5" depending on the
        // device. Non-numeric or non-positive ratings produce an empty string.
        return "%.1f".format(v)
    }

    fun joinMetaParts(rating: String?, releaseDate: String?, runtime: String?): String {
        val parts = mutableListOf<String>()
        // A rating of "0" is dropped, so ("7.5", null, "110 min") gives "7.5  •  110 min", and
        // all-empty input gives "".
        if (!rating.isNullOrBlank() && rating != "0") parts.add(rating)
        if (!releaseDate.isNullOrBlank()) parts.add(releaseDate)
        if (!runtime.isNullOrBlank()) parts.add(runtime)
        return parts.joinToString("  •  ")
    }

        // Loads the next pending category of a type-3 playlist unless a load is already running
        fun startContentLoad(activity: VodBrowseActivity) {
            // Only type-3 playlists load categories this way.
            val playlist = activity.currentPlaylist().takeIf { it?.type == 3 } ?: return
            val source = activity.activeSource ?: return
            // currentItemIndex reaching emptyList.size means every category has been requested.
            if (activity.currentItemIndex >= activity.emptyList.size) return
            // This stops overlapping loads from running in parallel on the same index.
            if (activity.categoryLoadJob?.isActive == true) return
            activity.categoryLoadJob = activity.lifecycleScope.launch(
                block = CategoryLoadCoroutine(activity, playlist, activity.contentType, source, activity.contentType == "series")
            )
        }
    }

    fun updatePlaylistSelector() {
        val active = playlists.find { it.id == playlistId }
        // Show the active playlist's label, or "Select Playlist" when none is active
        buttonPlaylistSelector.text = active?.label ?: "Select Playlist"
        // The selector is hidden only when no labelled playlist is active and pendingList is
        // empty.
        buttonPlaylistSelector.visibility = if (active?.label?.isBlank() != false && pendingList.isEmpty()) View.GONE else View.VISIBLE
    }
}
