package app.addon.ui

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.playlists.PlaylistController
import kotlinx.coroutines.launch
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
    val onPlay: (ResumePlaybackEntity) -> Unit,
    val onWatchlist: (ResumePlaybackEntity) -> Unit,
    val onMarkWatched: () -> Unit,
    val onRemove: (ResumePlaybackEntity) -> Unit,
    val onShare: (MetaPreview) -> Unit,
    val onDelete: (MetaPreview) -> Unit
) {
    fun showPreviewMenu(preview: MetaPreview) {
        val contentId = addonContentId(preview.type, preview.id)
        // The menu is shown at once. The launched coroutine fills in item and watchlistItem
        // afterwards.
        val menu = PlaylistController(this, preview.name, listOf(
            MenuAction(PreviewInvoker(this, preview, 0), context.getString(2131886114)),
            MenuAction(PreviewInvoker(this, preview, 1), context.getString(2131886153))
        ))
        val item = menu.addTextItem(context.getString(2131886108))
        val watchlistItem = menu.addTextItem(context.getString(2131886145))
        menu.addTextItem(context.getString(2131886315))
        lifecycleOwner.lifecycleScope.launch(
            block = AddonPreviewMenuSetup(this, preview, item, watchlistItem, contentId, null)
        )
        menu.showDialog()
    }

    fun showResumeMenu(entity: ResumePlaybackEntity) {
        val contentId: String = entity.contentId
        // Fall back to the id part of "addon_<type>_<id>" when no addon id is stored
        val addonId = entity.addonId?.takeUnless { it.isBlank() }
            ?: entity.contentId.removePrefix("addon_").let { stripped -> stripped.substringAfter('_', stripped) }
        // The episode is parsed from addonId first, and the full contentId is tried only if that
        // fails.
        val parsedEpisode = parseSeriesSeasonEpisode(addonId)
        val seasonEpisode = parsedEpisode
            ?: parseSeriesSeasonEpisode(entity.contentId)
        // Any one signal marks a series, including a season or episode number above 0.
        val isSeries =
            (isSeriesType(entity.addonType) || isSeriesType(entity.contentType) || entity.contentId.startsWith(
                "addon_series_", true
            ) || (entity.season ?: 0) > 0 || (entity.episodeNum ?: 0) > 0 || seasonEpisode != null)
        // Series always use type "series". Otherwise the order is addonType, then contentType,
        // then "movie".
        val type = if (isSeries) "series" else entity.addonType ?: entity.contentType ?: "movie"
        // Series look up metadata under the id with the episode suffix removed.
        val metaId = if (isSeries) stripSeriesEpisodeSuffix(addonId, true) else addonId
        val meta = AddonMetaCache.get(type, metaId)
        // Blank cached values fall back to what the resume entry stored.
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
        val menu = PlaylistController(
            this, entity.title, listOf(
                MenuAction(
                    PreviewSelectAction(this, entity, preview, 0), context.getString(2131886114)
                ), MenuAction(
                    PreviewSelectAction(this, entity, preview, 1),
                    context.getString(2131886153)
                ), MenuAction(
                    CardActionLambda(this, entity, 1), context.getString(2131886152)
                ), MenuAction(
                    SettingsActionCallback(
                        this, contentId, metaId, entity, seasonEpisode, isSeries, meta
                    ), context.getString(2131886172)
                )
            )
        )
        val item = menu.addTextItem(context.getString(2131886108))
        menu.addActionItem(CardActionLambda(this, entity, 0), context.getString(2131886145))
        menu.addTextItem(context.getString(2131886315))
        val resumeMenuLoader = AddonLibraryStatusTask(
            preview, metaId, this, item, meta, null
        )
        lifecycleOwner.lifecycleScope.launch(block = resumeMenuLoader)
        menu.showDialog()
    }

    companion object {
        /**
         * Truncates toward zero. For example, 16 dp at density 2.0 gives 32, and 3 dp at 1.5 gives
         * 4.
         */
        fun dpToPx(builder: ContentMenuBuilder, dp: Int): Int {
            return (dp * builder.context.resources.displayMetrics.density).toInt()
        }

        fun loadPreviewAsync(
            builder: ContentMenuBuilder, preview: MetaPreview,
            title: String, resume: Boolean
        ) {
            builder.lifecycleOwner.lifecycleScope.launch(
                block = SaveMetaCoroutine(builder, null, title, preview, resume)
            )
        }
    }
}
