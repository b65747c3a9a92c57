/*
 * Routes every callback of the addon browse screen through one Function1 whose integer action code
 * is fixed at construction. Each call casts its argument to the type that code expects, then
 * updates AddonsBrowseActivity state, shows a content menu, or starts a detail or streams activity
 * with intent extras. Branches that build extras prefer cached AddonMetaCache values and fall back
 * to the item's own fields. Code 13 is the shared "open" path, and the next-up menu built under
 * code 3 reaches it through a new handler. Passing an argument of the wrong type for the code
 * throws ClassCastException.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import app.playlists.PlaylistController
import app.util.TextAndPrefUtils
import app.ui.DialogHelper
import app.tracking.TraktSync
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.isSeriesType
import tv.mitalin.iptv.addon.parseSeriesSeasonEpisode
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Any action value other than 0 through 13, including negatives, reaches the else branch, which
 * treats the argument as a String.
 */
class AddonsBrowseHandler(val activity: AddonsBrowseActivity, val action: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Code 0 returns a String of the preference entries sorted by key, and code 1 returns the
     * Boolean from requestFocus. Every other code returns Unit, so callers may only rely on the
     * result for those two codes.
     */
    override fun invoke(p1: Any?): Any? =
        when (action) {
            // Dump of a preferences file, without the cached manifests
            0 ->
                (p1 as String)
                    .let { activity.getSharedPreferences(it, Context.MODE_PRIVATE).all }
                    .filterKeys { it != "manifest_cache" && !it.startsWith("manifest_cache:") }
                    .toSortedMap()
                    .toString()
            // The Boolean from requestFocus is passed back to the caller unchanged.
            1 -> activity.recyclerRows.requestFocus()
            2 -> {
                // The item must be a BrowseItem and is forwarded unchanged to onItemFocused.
                activity.onItemFocused(p1 as BrowseItem)
                Unit
            }
            3 -> {
                // Builds the options menu by item type. Catalog and resume items use the
                // ready-made menus, next-up episodes get a custom dialog, folders open directly,
                // and any other type does nothing.
                when (val item = p1 as BrowseItem) {
                    is CatalogItem -> activity.contentMenu?.showPreviewMenu(item.preview)
                    is ResumeItem -> activity.contentMenu?.showResumeMenu(item.entity)
                    is NextUpEpisode -> {
                        // With no content menu, this returns Unit from invoke itself, so no dialog
                        // is built.
                        val options = activity.contentMenu ?: return Unit
                        // The cache may return null. Each field below uses the cached value only
                        // when it is non-null and non-blank. For example, a cached name of ""
                        // falls back to item.name.
                        val detail = AddonMetaCache.get(item.seriesType, item.seriesId)
                        val name = detail?.name?.takeUnless { it.isBlank() } ?: item.name
                        val poster = detail?.poster?.takeUnless { it.isBlank() } ?: item.posterUrl
                        val background = detail?.background?.takeUnless { it.isBlank() } ?: item.backgroundUrl
                        val logo = detail?.logo?.takeUnless { it.isBlank() } ?: item.logoUrl
                        val description = detail?.description?.takeUnless { it.isBlank() } ?: item.seriesSynopsis
                        val imdbRating = detail?.imdbRating?.takeUnless { it.isBlank() } ?: item.rating
                        // This preview is keyed by the series id and type and is the one the Info
                        // action receives.
                        val preview =
                            MetaPreview(
                                id = item.seriesId,
                                type = item.seriesType,
                                name = name,
                                poster = poster,
                                background = background,
                                logo = logo,
                                description = description,
                                imdbRating = imdbRating
                            )
                        // The episode id replaces the preview id only when it is non-null and
                        // non-blank. Otherwise both actions share the series-level preview.
                        val previewId = item.episodeId
                        val episodePreview =
                            if (previewId != null && !previewId.isBlank()) preview.copy(id = previewId) else preview
                        val actions = ArrayList<MenuAction>()
                        val context = options.context
                        actions.add(MenuAction(PreviewInvoker(options, preview, 2), context.getString(R.string.addon_action_info)))
                        // The Play entry appears only for series-like types and gets the
                        // episode-level preview.
                        if (AddonsBrowseActivity.isSeriesLikeType(item.seriesType)) {
                            actions.add(
                                MenuAction(PreviewInvoker(options, episodePreview, 3), context.getString(R.string.addon_action_play))
                            )
                        }
                        // "More" builds a fresh handler with code 13, so it runs exactly the same
                        // open logic as a plain selection of this item.
                        actions.add(
                            MenuAction({ AddonsBrowseHandler(activity, 13).invoke(item) }, context.getString(R.string.addon_action_more))
                        )
                        // The dialog title joins the item name and its episode code with a bullet
                        // separator.
                        val dialog =
                            PlaylistController(
                                options,
                                item.name + " \u2022 " + item.getEpisodeCode(),
                                actions
                            )
                        // The button starts with the loading label and is handed to
                        // checkAddonLibraryStatus, which receives the cached detail, possibly
                        // null, for updating it.
                        val detailsButton = dialog.addOption(context.getString(R.string.addon_loading))
                        dialog.addOption(context.getString(R.string.action_close))
                        // The check runs in the lifecycle owner's scope and is cancelled with it.
                        // Because lifecycleScope uses Main.immediate, it may run up to its first
                        // suspension before show().
                        options.lifecycleOwner.lifecycleScope.launch {
                            checkAddonLibraryStatus(preview, item.seriesId, options, detailsButton, detail)
                        }
                        dialog.show()
                    }
                    is CollectionFolderItem -> activity.openCollectionFolder(item.collection, item.folder)
                    else -> Unit
                }
                // Every sub-branch of the menu code ends here, so the result is always Unit.
                Unit
            }
            4 -> {
                activity.openPreviewDetail(p1 as MetaPreview)
                Unit
            }
            5 -> {
                activity.contentMenu?.showPreviewMenu(p1 as MetaPreview)
                Unit
            }
            // Syncs the category grid position with a focused preview. The list comes from
            // itemsByKey under categoryRowKey, or is empty when no category key is set. Every
            // element is cast to CatalogItem during the search.
            6 ->
                (activity.categoryRowKey?.let { activity.itemsByKey[it] } ?: emptyList<Any?>())
                    .let { list ->
                        (p1 as MetaPreview)
                            .let {
                                // A match needs both id and type equal. For example, if a preview
                                // sits at index 12 of a 30-item list, categoryRowOffset becomes
                                // 12.
                                val index =
                                    list.indexOfFirst { item ->
                                        (item as CatalogItem).preview.id == it.id && item.preview.type == it.type
                                    }
                                // The offset and header are touched only on a match. A miss leaves
                                // the previous offset in place.
                                if (index >= 0) {
                                    activity.categoryRowOffset = index
                                    activity.textCategoryGridHeader.text = activity.categoryTitle
                                }
                                // getOrNull(-1) is null, so an unmatched preview is wrapped in a
                                // new CatalogItem before being focused.
                                list.getOrNull(index) as CatalogItem? ?: CatalogItem(it)
                            }
                    }
                    .let {
                        activity.onItemFocused(it)
                        Unit
                    }
            7 -> {
                activity.openPreviewDetail(p1 as MetaPreview)
                Unit
            }
            // Opens the streams screen with manual source selection forced, using the preview plus
            // any cached detail.
            8 ->
                (p1 as MetaPreview)
                    .let {
                        val context: Context = activity
                        // A preview counts as a series when its type is series-like or its id
                        // parses as season and episode. In that case the lookup and the type extra
                        // use "series", and the meta id has the episode suffix stripped.
                        val series = isSeriesType(it.type) || parseSeriesSeasonEpisode(it.id) != null
                        val metaId = if (series) stripSeriesEpisodeSuffix(it.id, true) else it.id
                        val type = it.type
                        // The cache is consulted only when both type and metaId are non-blank.
                        // Otherwise every extra falls back to the preview's own fields.
                        val detail: MetaDetail? =
                            if (!type.isNullOrBlank() && !metaId.isNullOrBlank()) {
                                AddonMetaCache.get(if (series) "series" else type, metaId)
                            } else {
                                null
                            }
                        // Cached cast and director lists win only when non-empty. Cast is then
                        // capped at 5 names and directors at 2.
                        val castNames =
                            (detail?.castNames?.takeIf { names -> names.isNotEmpty() } ?: it.castNames).take(5)
                        val directorNames =
                            (detail?.directorNames?.takeIf { names -> names.isNotEmpty() } ?: it.directorNames).take(2)
                        val intent = Intent(context, AddonStreamsActivity::class.java)
                        intent.putExtra("extra_addon_force_manual", true)
                        intent.putExtra("extra_addon_type", if (series) "series" else it.type)
                        intent.putExtra("extra_addon_id", it.id)
                        intent.putExtra("extra_addon_meta_id", metaId)
                        // Name, poster, background and rating fall back only when the cached value
                        // is null, so a blank cached value is still sent. Logo and synopsis also
                        // skip blank cached values.
                        intent.putExtra("extra_addon_name", detail?.name ?: it.name)
                        intent.putExtra("extra_addon_poster", detail?.poster ?: it.poster)
                        intent.putExtra("extra_addon_background", detail?.background ?: it.background)
                        intent.putExtra(
                            "extra_addon_logo",
                            detail?.logo?.takeUnless { logo -> logo.isBlank() } ?: it.logo
                        )
                        intent.putExtra("extra_addon_rating", detail?.imdbRating ?: it.imdbRating)
                        // The meta line is built from release date, year, runtime and genres. Each
                        // one prefers the cached value, and cached genres are used only when
                        // non-empty.
                        intent.putExtra(
                            "extra_addon_meta",
                            AddonMetaFormat.metaLine(
                                detail?.released ?: it.released,
                                detail?.year ?: it.year,
                                detail?.runtime ?: it.runtime,
                                detail?.genres?.takeIf { genres -> genres.isNotEmpty() } ?: it.genres,
                                false
                            )
                        )
                        // An empty name list produces a null extra. Otherwise the names are
                        // prefixed and comma-joined, such as "Cast: A, B".
                        intent.putExtra(
                            "extra_addon_cast",
                            castNames
                                .takeIf { names -> names.isNotEmpty() }
                                ?.let { names -> "Cast: " + names.joinToString(", ") }
                        )
                        intent.putExtra(
                            "extra_addon_director",
                            directorNames
                                .takeIf { names -> names.isNotEmpty() }
                                ?.let { names -> "Director: " + names.joinToString(", ") }
                        )
                        intent.putExtra(
                            "extra_addon_synopsis",
                            detail?.description?.takeUnless { description -> description.isBlank() } ?: it.description
                        )
                        context.startActivity(intent)
                        Unit
                    }
            // Records the resume key before playing so the browse screen can restore focus to this
            // entry afterwards.
            9 ->
                (p1 as ResumePlaybackEntity).let {
                    activity.focusRestoreKey = AddonsBrowseActivity.resumeKeyFor(it)
                    activity.playResume(it, false, true)
                    Unit
                }
            10 -> {
                activity.openResumeDetail(p1 as ResumePlaybackEntity)
                Unit
            }
            11 -> {
                activity.playResume(p1 as ResumePlaybackEntity, true, false)
                Unit
            }
            12 -> {
                // The argument is the content key string handed to the home adapter for removal.
                activity.homeAdapter.removeContent(p1 as String)
                Unit
            }
            13 -> {
                // The default open action for a browse item, reached directly or through the
                // "More" menu entry.
                when (val item = p1 as BrowseItem) {
                    is CollectionFolderItem ->
                        activity.openCollectionFolder(item.collection, item.folder)
                    is SeeAllCategory -> {
                        // A see-all entry whose category has no loaded items does nothing.
                        val key = item.categoryKey
                        val list = activity.itemsByKey[key] ?: emptyList()
                        if (list.isNotEmpty()) {
                            activity.run {
                                // The pending focus row is the last CatalogItem index in the
                                // matching home row, or 0 if the row is missing or has none. For
                                // example, items [Catalog, Catalog, SeeAll] give 1.
                                val rowIndex =
                                    homeAdapter.rows.find { row -> row.key == key }
                                        ?.items
                                        ?.indexOfLast { entry -> entry is CatalogItem }
                                        ?.takeIf { index -> index >= 0 }
                                        ?: 0
                                val categoryName = item.categoryTitle
                                // Category state is set before the views switch. The offset starts
                                // at 0 and is later moved by code 6.
                                categoryOpen = true
                                categoryRowKey = key
                                categoryTitle = categoryName
                                categoryRowIndex = rowIndex
                                categoryRowOffset = 0
                                // Home rows are made unfocusable, and their descendants are
                                // blocked, while the grid is open. The pending focus keeps the row
                                // index and key for later.
                                homeAdapter.setRowsFocusable(false)
                                homeAdapter.setPendingFocus(rowIndex, key)
                                recyclerRows.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                                recyclerRows.visibility = View.GONE
                                textCategoryGridHeader.text = categoryName
                                textCategoryGridHeader.visibility = View.VISIBLE
                                recyclerCategoryGrid.visibility = View.VISIBLE
                                recyclerCategoryGrid.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                                // The device counts as non-TV only if the UI mode is not
                                // television and neither the leanback nor the television feature
                                // is present.
                                val currentModeType =
                                    (getSystemService("uimode") as? UiModeManager)?.currentModeType
                                // Off TV, the grid header is replaced by the top back bar
                                if (currentModeType != Configuration.UI_MODE_TYPE_TELEVISION &&
                                    !packageManager.hasSystemFeature("android.software.leanback") &&
                                    !packageManager.hasSystemFeature("android.hardware.type.television")
                                ) {
                                    textCategoryGridHeader.visibility = View.GONE
                                    DialogHelper.setBottomNavVisible(this, false)
                                    DialogHelper.showBackHeader(this, true, categoryName, AddonsBrowseAction(this, 9))
                                }
                                // Layout options are applied before setItems, so the items are
                                // bound with the current corner radius, label and rgb565 settings.
                                categoryGridAdapter.setLayoutOptions(
                                    layout.posterCardCornerRadiusDp,
                                    layout.posterLabelsEnabled,
                                    layout.rgb565Enabled
                                )
                                categoryGridAdapter.setItems(list)
                                (recyclerCategoryGrid.layoutManager as? GridLayoutManager)
                                    ?.scrollToPositionWithOffset(0, 0)
                                // Focus on position 0 is posted so it runs after the grid has laid
                                // out the new items.
                                recyclerCategoryGrid.post(FocusRunnable(this, 0))
                                // A list of 25 or fewer items asks for another page for this key.
                                // With 20 items a load starts, while with 26 none does.
                                if (list.size <= 25) {
                                    loadCategoryPage(key)
                                }
                            }
                        }
                    }
                    is CatalogItem -> activity.openPreviewDetail(item.preview)
                    is NextUpEpisode -> {
                        // Sets the key that lets focus return to this next-up entry after the
                        // launched screen closes.
                        activity.focusRestoreKey = AddonsBrowseActivity.keyForItem(item)
                        val type = item.seriesType
                        val id = item.seriesId
                        val detail = AddonMetaCache.get(type, id)
                        // The rating comes from getRating, given the cached IMDb rating or else
                        // the item's rating as a fallback.
                        val rating = AddonMetaCache.getRating(type, id, detail?.imdbRating ?: item.rating)
                        val autoPlay = activity.layout.continueWatchingAutoPlay
                        val season = item.season
                        val episode = item.episode
                        // Autoplay goes straight to streams only for series-like types with season
                        // and episode both positive. For example, autoplay on with season 0 opens
                        // the detail screen.
                        if (!autoPlay || !AddonsBrowseActivity.isSeriesLikeType(type) || season <= 0 || episode <= 0) {
                            val intent = Intent(activity, AddonDetailActivity::class.java)
                            intent.putExtra("extra_addon_type", type)
                            intent.putExtra("extra_addon_id", id)
                            intent.putExtra("extra_addon_name", detail?.name ?: item.name)
                            intent.putExtra("extra_addon_poster", detail?.poster ?: item.posterUrl)
                            intent.putExtra("extra_addon_background", detail?.background ?: item.backgroundUrl)
                            intent.putExtra("extra_addon_logo", detail?.logo ?: item.logoUrl)
                            intent.putExtra("extra_addon_rating", rating)
                            intent.putExtra("extra_addon_meta", item.meta)
                            intent.putExtra("extra_addon_cast", item.cast)
                            intent.putExtra("extra_addon_director", item.director)
                            intent.putExtra("extra_addon_synopsis", detail?.description ?: item.synopsis)
                            intent.putExtra("extra_target_season", season)
                            intent.putExtra("extra_target_episode", episode)
                            activity.startActivity(intent)
                        } else {
                            val intent2 = Intent(activity, AddonStreamsActivity::class.java)
                            intent2.putExtra("extra_addon_force_manual", false)
                            intent2.putExtra("extra_addon_from_continue_watching", true)
                            intent2.putExtra("extra_addon_type", type)
                            // The stream id appends season and episode to the series id, so id "x"
                            // with 2 and 5 gives "x:2:5". The bare id goes separately as the meta
                            // id.
                            intent2.putExtra("extra_addon_id", "$id:$season:$episode")
                            intent2.putExtra("extra_addon_meta_id", id)
                            intent2.putExtra("extra_addon_name", detail?.name ?: item.name)
                            intent2.putExtra("extra_addon_poster", detail?.poster ?: item.posterUrl)
                            intent2.putExtra("extra_addon_background", detail?.background ?: item.backgroundUrl)
                            intent2.putExtra("extra_addon_logo", detail?.logo ?: item.logoUrl)
                            intent2.putExtra("extra_addon_rating", rating)
                            intent2.putExtra("extra_addon_meta", item.meta)
                            intent2.putExtra("extra_addon_cast", item.cast)
                            intent2.putExtra("extra_addon_director", item.director)
                            // This path prefers the item's synopsis over the cached description,
                            // the opposite order from the detail branch above.
                            intent2.putExtra("extra_addon_synopsis", item.synopsis ?: detail?.description)
                            intent2.putExtra("extra_addon_season", season)
                            intent2.putExtra("extra_addon_episode", episode)
                            intent2.putExtra("extra_addon_episode_title", item.episodeTitle)
                            intent2.putExtra("extra_addon_episode_thumbnail", item.episodeThumbnailUrl)
                            activity.startActivity(intent2)
                        }
                    }
                    is ResumeItem -> {
                        // The focus restore key is set before either path, so focus can return to
                        // this entry whether it plays or opens detail.
                        val playback: ResumePlaybackEntity = item.entity
                        activity.focusRestoreKey = AddonsBrowseActivity.resumeKeyFor(playback)
                        if (activity.layout.continueWatchingAutoPlay) {
                            activity.focusRestoreKey = AddonsBrowseActivity.resumeKeyFor(playback)
                            activity.playResume(playback, false, false)
                        } else {
                            activity.openResumeDetail(playback)
                        }
                    }
                    else -> Unit
                }
                Unit
            }
            // Profile change: reset the browse state and load the new profile
            else ->
                (p1 as String).let {
                    // Resets the browse screen for a profile change. Pending actions and loads are
                    // stopped first, then the grid is closed and every row cache cleared before
                    // rows reload.
                    activity
                        .run {
                            focusRestoreKey = null
                            selectedNavId = R.id.addons_nav_home
                            homeAdapter.resetScroll()
                            rowsLoaded = false
                            // Any stored back-press action runs before the load job is cancelled
                            // and the refresh cancelled.
                            backPressAction?.invoke()
                            rowsLoadJob?.cancel()
                            cancelPendingRefresh()
                            if (categoryOpen) {
                                closeCategoryGrid()
                            }
                            // Row lists, keys and the three maps are emptied, so
                            // reloadRowsWithDefaults starts with no earlier profile data.
                            rows = emptyList()
                            homeRows = emptyList()
                            lastRowsKey = null
                            desiredHomeRowKeys = null
                            itemsByKey.clear()
                            catalogueByKey.clear()
                            loadedKeys.clear()
                            reloadRowsWithDefaults()
                            // The active profile is read from profile_prefs, and "Default" is used
                            // when the stored value is missing or null before sync starts.
                            val string =
                                getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                                    .getString("active_profile", "Default")
                            TraktSync.startSync(this, string ?: "Default", false)
                            Unit
                        }
                }
        }
}
