/*
 * Builds the action menus for add-on titles and resume rows, and runs the library and watched
 * toggles they lead to. Each menu is created with its fixed actions and then gets a loading row. A
 * coroutine on the owner's lifecycle scope receives that row, while the menu is shown at once.
 * Before building, the resume menu rebuilds a MetaPreview from the stored entity, preferring
 * non-blank cached meta fields. Watched toggles do their database work on the IO dispatcher and
 * call onMarkWatched afterwards.
 */
package app.addon.ui

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.playlists.PlaylistController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.addonContentId
import tv.mitalin.iptv.addon.isSeriesType
import tv.mitalin.iptv.addon.parseSeriesSeasonEpisode
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

class ContentMenuBuilder(
    val context: Context,
    val lifecycleOwner: LifecycleOwner,
    val onInfo: (MetaPreview) -> Unit,
    val onPlay: (MetaPreview) -> Unit,
    val onWatchlist: (ResumePlaybackEntity) -> Unit,
    val onMarkWatched: () -> Unit,
    val onRemove: ((ResumePlaybackEntity) -> Unit)?,
    val onShare: ((ResumePlaybackEntity) -> Unit)?,
    val onDelete: ((String) -> Unit)?
) {
    fun showPreviewMenu(preview: MetaPreview) {
        // The content id is built from type and id and passed to the async setup together with the
        // loading and watchlist rows.
        val contentId = addonContentId(preview.type, preview.id)
        val menu = PlaylistController(this, preview.name, listOf(
            MenuAction(PreviewInvoker(this, preview, 0), context.getString(R.string.addon_action_info)),
            MenuAction(PreviewInvoker(this, preview, 1), context.getString(R.string.addon_action_play))
        ))
        val item = menu.addOption(context.getString(R.string.addon_loading))
        val watchlistItem = menu.addOption(context.getString(R.string.addon_watchlist))
        menu.addOption(context.getString(R.string.action_close))
        // launch returns immediately, so the menu shows without waiting for the setup to finish.
        lifecycleOwner.lifecycleScope.launch {
            AddonPreviewMenuSetup(this@ContentMenuBuilder, preview, item, watchlistItem, contentId).run()
        }
        menu.show()
    }

    fun showResumeMenu(entity: ResumePlaybackEntity) {
        // For the fallback, "addon_movie_tt1" becomes "movie_tt1" and then "tt1". If no underscore
        // remains, substringAfter returns the stripped string unchanged.
        val contentId: String = entity.contentId
        // Fall back to the id part of "addon_<type>_<id>" when no addon id is stored
        val addonId = entity.addonId?.takeUnless { it.isBlank() }
            ?: entity.contentId.removePrefix("addon_").let { stripped -> stripped.substringAfter('_', stripped) }
        // Season and episode are parsed from the addon id first, then from the full content id.
        val parsedEpisode = parseSeriesSeasonEpisode(addonId)
        val seasonEpisode = parsedEpisode
            ?: parseSeriesSeasonEpisode(entity.contentId)
        // Any one signal marks a series: a series addon or content type, the "addon_series_"
        // prefix with case ignored, a positive season or episode, or a parsed season and episode.
        val isSeries =
            (isSeriesType(entity.addonType) || isSeriesType(entity.contentType) || entity.contentId.startsWith(
                "addon_series_", true
            ) || (entity.season ?: 0) > 0 || (entity.episodeNum ?: 0) > 0 || seasonEpisode != null)
        // Series always use type "series". Otherwise the type falls back from the addon type to
        // the content type to "movie". For series, metaId drops the episode suffix, so the cache
        // lookup targets the show.
        val type = if (isSeries) "series" else entity.addonType ?: entity.contentType ?: "movie"
        val metaId = if (isSeries) stripSeriesEpisodeSuffix(addonId, true) else addonId
        val meta = AddonMetaCache.get(type, metaId)
        // Each field takes the cached value when it is non-blank and otherwise the entity's stored
        // value. With no cache entry, every field comes from the entity.
        val preview = MetaPreview(
            metaId,
            type,
            meta?.name?.takeUnless { it.isBlank() } ?: entity.title,
            meta?.poster?.takeUnless { it.isBlank() } ?: entity.posterUrl,
            meta?.background?.takeUnless { it.isBlank() } ?: entity.backgroundUrl,
            meta?.logo?.takeUnless { it.isBlank() } ?: entity.logoUrl,
            meta?.description?.takeUnless { it.isBlank() } ?: entity.synopsis,
            imdbRating = meta?.imdbRating?.takeUnless { it.isBlank() } ?: entity.rating
        )
        // Actions run in the order info, play, open, more. The "more" entry builds a new
        // SettingsActionCallback each time it is picked.
        val menu = PlaylistController(
            this, entity.title, listOf(
                MenuAction(
                    PreviewSelectAction(this, entity, preview, 0), context.getString(R.string.addon_action_info)
                ), MenuAction(
                    PreviewSelectAction(this, entity, preview, 1),
                    context.getString(R.string.addon_action_play)
                ), MenuAction(
                    CardActionLambda(this, entity, 1), context.getString(R.string.addon_action_open)
                ), MenuAction(
                    { SettingsActionCallback(
                        this, contentId, metaId, entity, seasonEpisode, isSeries, meta
                    ).invoke() }, context.getString(R.string.addon_action_more)
                )
            )
        )
        // The loading row goes to checkAddonLibraryStatus below. The watchlist row acts on the
        // entity through CardActionLambda mode 0.
        val item = menu.addOption(context.getString(R.string.addon_loading))
        menu.addAction(CardActionLambda(this, entity, 0), context.getString(R.string.addon_watchlist))
        menu.addOption(context.getString(R.string.action_close))
        lifecycleOwner.lifecycleScope.launch {
            checkAddonLibraryStatus(preview, metaId, this@ContentMenuBuilder, item, meta)
        }
        menu.show()
    }

    /** Puts the title in the add-on library, or takes it out when [saved]. */
    fun toggleLibrary(preview: MetaPreview, contentId: String, saved: Boolean) =
        loadPreviewAsync(this, preview, contentId, saved)

    /** The library is this screen's watchlist. */
    fun toggleWatchlist(preview: MetaPreview, contentId: String, inWatchlist: Boolean) =
        toggleLibrary(preview, contentId, inWatchlist)

    /**
     * Marks a film, or every episode of a show, watched with the 1/1 resume marker, or takes
     * those marks off when [watched]; the screen then reloads its rows.
     */
    fun toggleWatched(preview: MetaPreview, contentId: String, watched: Boolean) {
        lifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val dao = AppDatabase.getInstance(context).resumeDao()
                // updatedAtUnix is in seconds, hence the division by 1000.
                val now = System.currentTimeMillis() / 1000L
                val series = isSeriesType(preview.type)
                if (watched) {
                    if (series) {
                        // Unmarking a series deletes each row returned for the "contentId:"
                        // prefix, which are the per-episode rows.
                        dao.getAllByPrefix("$contentId:").forEach { dao.deleteByContentId(it.contentId) }
                    } else {
                        dao.deleteByContentId(contentId)
                    }
                } else if (series) {
                    // Episodes come only from cached meta, so with no cache entry nothing is
                    // written. Videos without a season, or without both episode and number, are
                    // skipped. Season 2 episode 5 of content "c" gives the row "c:2:5" with
                    // addonId "<id>:2:5".
                    val videos = AddonMetaCache.get(preview.type, preview.id)?.videos.orEmpty()
                    for (video in videos) {
                        val season = video.season ?: continue
                        val episode = video.episode ?: video.number ?: continue
                        // A position and duration of 1 ms make the position equal the duration.
                        dao.upsert(ResumePlaybackEntity(
                            contentId = "$contentId:$season:$episode", title = preview.name,
                            positionMs = 1L, durationMs = 1L, updatedAtUnix = now,
                            posterUrl = preview.poster, backgroundUrl = preview.background,
                            contentType = preview.type, addonType = preview.type,
                            addonId = "${preview.id}:$season:$episode", season = season, episodeNum = episode
                        ))
                    }
                } else {
                    dao.upsert(ResumePlaybackEntity(
                        contentId = contentId, title = preview.name, positionMs = 1L, durationMs = 1L,
                        updatedAtUnix = now, posterUrl = preview.poster, backgroundUrl = preview.background,
                        contentType = preview.type, addonType = preview.type, addonId = preview.id
                    ))
                }
            }
            // This runs after withContext returns, back on the lifecycle scope, so the reload
            // follows the writes.
            onMarkWatched()
        }
    }

    companion object {
        /**
         * Multiplies by display density and truncates. For example, 10 dp at density 1.5 gives 15,
         * and 3 dp gives 4.
         */
        fun dpToPx(builder: ContentMenuBuilder, dp: Int): Int {
            return (dp * builder.context.resources.displayMetrics.density).toInt()
        }

        /**
         * toggleLibrary passes its content id as title and its saved flag as resume. Because the
         * launch is tied to the lifecycle, the save is cancelled if the owner is destroyed.
         */
        fun loadPreviewAsync(
            builder: ContentMenuBuilder, preview: MetaPreview,
            title: String, resume: Boolean
        ) {
            builder.lifecycleOwner.lifecycleScope.launch {
                saveMeta(builder, title, preview, resume)
            }
        }
    }
}
