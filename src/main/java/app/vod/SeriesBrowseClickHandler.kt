/*
 * Handles three kinds of event from the series browse screen, chosen by the kind value fixed at
 * construction: a content item click, a category gaining focus, and a category click. A content
 * click either resumes playback or opens the series detail screen. The detail screen gets its
 * intent extras from cached series info, falling back to the item's own fields. Category events
 * set the activity's pending and selected category and then reload posters, toggle a header group
 * or open the Stalker series screen. All state it touches lives on the activity passed in.
 */
package app.vod

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.kotlin.SupportUtils
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

/**
 * Every branch returns Unit; the argument must be a ContentItem for kind 0 and a Category for any
 * other kind, or the cast throws ClassCastException.
 */
class SeriesBrowseClickHandler(private val activity: SeriesBrowseActivity, private val kind: Int) : Function1<Any?, Any?> {

    // kind 0: content item click, 1: category focused, any other value: category click
    override operator fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val content = p1 as ContentItem
            when (content) {
                is ResumeItem -> {
                    val entity = content.entity
                    // Playback resumes directly when continue-watching auto-play is on or the
                    // content id has the Stalker series prefix; only in the remaining case is the
                    // detail screen considered.
                    if (AddonLayoutStore(activity).continueWatchingAutoPlay) {
                        activity.playResume(entity)
                    } else if (entity.contentId.startsWith("series_stalker_")) {
                        activity.playResume(entity)
                    } else {
                        val addonPart = entity.addonId
                        // Addon ids look like "series:<playlistId>:<seriesId>"
                        val longOrNull2 = addonPart?.let {
                            // For "series:42:1007" stripping leaves "42:1007", and the text before
                            // the first colon gives playlist 42; a null addon id or a non-numeric
                            // part falls back to the selected category's playlist, then 0.
                            val stripPrefix = it.removePrefix("series:")
                            stripPrefix.substringBefore(':', stripPrefix).toLongOrNull()
                        } ?: activity.selectedCategory?.playlistId ?: 0L
                        val idStr = entity.addonId?.let { str ->
                            val stripPrefix = str.removePrefix("series:")
                            // The second colon-separated field is the series id, so
                            // "series:42:1007" gives 1007; a missing or non-numeric field leaves
                            // null and the content id is parsed instead.
                            stripPrefix.split(":").getOrNull(1)?.toIntOrNull()
                        }
                        val intOrNull: Int = idStr ?: run {
                            // Fallback parse: "vod_series_7_1007:3" loses its prefix to
                            // "7_1007:3", keeps "1007:3" after the first underscore and then
                            // "1007" before the colon; failing that, "series_1007_x" gives 1007,
                            // else 0.
                            val cid = entity.contentId
                            val sub = cid.removePrefix("vod_series_")
                            val id1 = sub.substringAfter('_', sub)
                            val str1 = id1.substringBefore(':', id1)
                            str1.toIntOrNull()
                                ?: entity.contentId.removePrefix("series_").let { str2 ->
                                    str2.substringBefore('_', str2).toIntOrNull()
                                }
                                ?: 0
                        }
                        // Without a positive series id the detail screen cannot be addressed, so
                        // playback resumes instead.
                        if (intOrNull <= 0) {
                            activity.playResume(entity)
                        } else {
                            // The cache is only queried with a positive playlist id; when it
                            // returns info, its values take precedence over the entity's stored
                            // fields in every extra below.
                            val cachedSeriesInfo = if (longOrNull2 > 0) {
                                MetaLookup.getCachedSeriesInfo(longOrNull2, intOrNull, entity.title)
                            } else {
                                null
                            }
                            val intent = Intent(activity, SeriesDetailActivity::class.java).apply {
                                putExtra("extra_series_id", intOrNull)
                                putExtra("extra_playlist_id", longOrNull2)
                                putExtra("extra_name", cachedSeriesInfo?.name ?: entity.title)
                                putExtra("extra_poster", cachedSeriesInfo?.posterUrl ?: entity.posterUrl)
                                // Background falls back through three sources: cached backdrop,
                                // then the entity's background, then its poster.
                                putExtra("extra_background", cachedSeriesInfo?.backdropUrl ?: entity.backgroundUrl ?: entity.posterUrl)
                                putExtra("extra_logo", cachedSeriesInfo?.logoUrl ?: entity.logoUrl)
                                putExtra("extra_rating", cachedSeriesInfo?.rating ?: entity.rating)
                                putExtra("extra_cast", cachedSeriesInfo?.cast ?: entity.cast)
                                putExtra("extra_director", cachedSeriesInfo?.director ?: entity.director)
                                putExtra("extra_synopsis", cachedSeriesInfo?.plot ?: entity.synopsis)
                                // Season and episode targets are added only when positive, so null
                                // or 0 leaves them off the intent entirely.
                                entity.season?.takeIf { it > 0 }?.let { putExtra("extra_target_season", it) }
                                entity.episodeNum?.takeIf { it > 0 }?.let { putExtra("extra_target_episode", it) }
                            }
                            activity.startActivity(intent)
                        }
                    }
                }
                is ShowItem -> {
                    // Uses the item's playlist id when positive, else the selected category's,
                    // else 0; unlike the resume path, the cache is queried even when this is 0.
                    val showKey = (content.playlistId.takeIf { it > 0 } ?: (activity.selectedCategory?.playlistId ?: 0L))
                    val meta = MetaLookup.getCachedSeriesInfo(showKey, content.series.seriesId, content.series.name)
                    // A cached runtime wins only when positive; the value is multiplied by 60
                    // before building the meta line, so 45 becomes 2700.
                    val launchRuntime = (meta?.runtime ?: 0).takeIf { it > 0 } ?: content.series.runtime
                    val intent = Intent(activity, SeriesDetailActivity::class.java).apply {
                        putExtra("extra_series_id", content.series.seriesId)
                        putExtra("extra_playlist_id", showKey)
                        putExtra("extra_name", meta?.name ?: content.series.name)
                        putExtra("extra_poster", meta?.posterUrl ?: content.series.posterUrl)
                        putExtra("extra_background", meta?.backdropUrl ?: content.series.backdropUrl)
                        putExtra("extra_logo", meta?.logoUrl ?: content.series.logoUrl)
                        putExtra("extra_rating", meta?.rating ?: content.series.rating)
                        putExtra("extra_meta", SeriesBrowseActivity.buildMetaLine(
                            meta?.year ?: content.series.year,
                            launchRuntime * 60,
                            meta?.genre ?: content.series.genre,
                        ))
                        // The "Cast:" and "Director:" labels are added only to non-blank values;
                        // null or blank puts a null extra.
                        putExtra("extra_cast", (meta?.cast ?: content.series.cast)?.takeIf { !it.isBlank() }?.let { "Cast: $it" })
                        putExtra("extra_director", (meta?.director ?: content.series.director)?.takeIf { !it.isBlank() }?.let { "Director: $it" })
                        putExtra("extra_synopsis", meta?.plot ?: content.series.plot)
                    }
                    activity.startActivity(intent)
                }
                is MovieItem -> { }
            }
            Unit
        }
        1 -> {
            val cat = p1 as Category
            activity.pendingCategoryId = cat.categoryId
            // Focusing a header or a Stalker series category only records the pending id; no
            // posters load and the rating stays as it was.
            if (!cat.isHeader && !cat.categoryId.startsWith("STALKER_SERIES_")) {
                activity.ratingVisible = false
                activity.textRating.visibility = View.GONE
                val prevCat = activity.selectedCategory
                val prevCatId = prevCat?.categoryId
                // Counts as a change only when a previous category existed, so the first focus
                // evicts nothing and loads without animation.
                val catChanged = prevCatId != null && cat.categoryId != prevCatId
                // Switching category drops both cached poster lists
                if (catChanged) {
                    val cache = activity.posterCache
                    // Both the old and the new category's cached poster lists are dropped, so the
                    // new category loads fresh rather than from cache.
                    cache.remove(prevCatId!!)
                    cache.remove(cat.categoryId)
                    activity.spareCount = 0
                }
                activity.selectedCategory = cat
                // Focus loads with paging enabled, whereas a click on a regular category below
                // loads without paging or animation.
                activity.loadPosters(cat, isPaging = true, animate = catChanged)
            }
            Unit
        }
        else -> {
            val cat = p1 as Category
            activity.pendingCategoryId = cat.categoryId
            when {
                cat.categoryId.startsWith("STALKER_SERIES_") -> {
                    // A Stalker category with no playlist id does nothing beyond recording the
                    // pending id.
                    cat.playlistId?.let { pid ->
                        val intent = SupportUtils.createStalkerVideoIntent(
                            activity, pid, series = true
                        )
                        activity.startActivity(intent)
                    }
                    Unit
                }
                cat.isHeader -> {
                    val catId = cat.categoryId
                    val expanded = activity.expandedHeaders
                    // Toggles the header between expanded and collapsed, then rebuilds the group
                    // list so the change shows.
                    if (expanded.contains(catId)) expanded.remove(catId) else expanded.add(catId)
                    SeriesBrowseActivity.loadMoreGroups(activity)
                    Unit
                }
                else -> {
                    activity.selectedCategory = cat
                    activity.loadPosters(cat, isPaging = false, animate = false)
                    Unit
                }
            }
        }
    }
}
