/*
 * Handles one kind of callback for the VOD browse screen, chosen by the kind integer given at
 * construction. Kind 0 forwards a row click. Kind 1 reacts to focus with a delayed task and loads
 * more content near the end. Kinds 2 and 4 load metadata or resume options, kind 3 opens a movie
 * or series detail screen, and any other kind reloads the screen. The handlers share state through
 * activity fields such as lastClickedRow, detailsCache, pendingRunnable and playbackJob. Callers
 * must pass a value whose type matches the kind, or the cast throws ClassCastException.
 */
package app.vod

import android.content.Intent
import app.addon.ui.BrowseItem
import app.addon.ui.CatalogItem
import app.addon.ui.CollectionFolderItem
import app.addon.ui.NextUpEpisode
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity
import tv.mitalin.iptv.ui.vod.VodDetailActivity
import com.google.common.util.concurrent.PollingRunnable

// Item and category callbacks of the VOD browse screen; [kind] selects the handler.
class VodBrowseCallback(private val activity: VodBrowseActivity, private val kind: Int) :
    Function1<Any?, Unit> {

    override fun invoke(value: Any?) {
        when (kind) {
            // The clicked BrowseItem is handed to the activity's static row click handler.
            0 -> VodBrowseActivity.handleRowClick(activity, value as BrowseItem)
            // Each focus change drops the cached details, cancels the previous pending task and
            // playback job, and posts a new task 220 ms later. During fast scrolling, only the
            // last focused item's task survives.
            1 -> {
                val item = value as BrowseItem
                activity.lastClickedRow = item
                activity.detailsCache = null
                // The old task is removed before the new one is posted, so at most one pending
                // task from this handler stays queued.
                activity.pendingRunnable?.let { activity.mainHandler.removeCallbacks(it) }
                activity.playbackJob?.cancel()
                val runnable = PollingRunnable(activity, 11, item)
                activity.pendingRunnable = runnable
                activity.mainHandler.postDelayed(runnable, 220L)

                // Load more rows once focus reaches one of the last three rows.
                val row = activity.homeAdapter.rows.indexOfFirst { row ->
                    row.items.any { it === item }
                }
                // The row >= 0 test matters when there are fewer than three rows. With 2 rows the
                // threshold is -1, and an item found in no row would otherwise trigger loading.
                // With 10 rows, focus on rows 7 to 9 starts a load.
                if (row >= 0 && row >= activity.homeAdapter.rows.size - 3) {
                    VodBrowseActivity.startContentLoad(activity)
                }
            }
            2 -> {
                // Catalog items load their own preview, and next-up episodes build one from the
                // series fields. Resume items open resume options, while see-all and folder items
                // are ignored.
                val item = value as BrowseItem
                when (item) {
                    is CatalogItem -> activity.loadMetaDetails(item.preview)
                    is ResumeItem -> activity.showResumeOptions(item.entity)
                    is NextUpEpisode ->
                        activity.loadMetaDetails(
                            MetaPreview(
                                item.seriesId,
                                item.seriesType,
                                item.name,
                                item.posterUrl,
                                item.backgroundUrl,
                            ),
                        )
                    is SeeAllCategory, is CollectionFolderItem -> {}
                }
            }
            3 -> {
                // Kind 3 opens a detail screen for ContentItem values, with the transition
                // animation switched off.
                val item = value as ContentItem
                with(activity) {
                    when (val ref = item) {
                        is MovieItem -> {
                            val stream = ref.vod
                            val playlistId = ref.playlistId
                            // A stalker cache entry is looked up only when isSeriesEntity() holds.
                            // The meta lookup runs only without a cache hit, so on a hit every
                            // extra below comes from the stream and the cached item is attached as
                            // JSON.
                            val cached = if (isSeriesEntity()) itemCache[VodBrowseActivity.buildCacheKey(playlistId, stream.vodId.toString(), false)] else null
                            val detail = if (cached == null) MetaLookup.getCachedVodDetail(playlistId, stream.vodId, stream.name) else null
                            val intent = Intent(this, VodDetailActivity::class.java).apply {
                                putExtra("extra_stream_id", stream.vodId)
                                putExtra("extra_name", detail?.name ?: stream.name)
                                putExtra("extra_playlist_id", playlistId)
                                putExtra("extra_poster", detail?.posterUrl ?: stream.posterUrl)
                                // The background falls back to the stream backdrop and then to the
                                // poster.
                                putExtra("extra_background", detail?.backdropUrl ?: stream.backdropUrl ?: stream.posterUrl)
                                putExtra("extra_logo", detail?.logoUrl ?: stream.logoUrl)
                                putExtra("extra_rating", detail?.rating ?: stream.rating)
                                putExtra("extra_cast", detail?.cast ?: stream.cast)
                                putExtra("extra_director", detail?.director ?: stream.director)
                                putExtra("extra_synopsis", detail?.synopsis ?: stream.synopsis)
                                if (cached != null) {
                                    putExtra("extra_stalker_item_json", ChannelHelper.toJson(cached))
                                    // The module falls back to "vod" when there is no active
                                    // source.
                                    putExtra("extra_stalker_module", activeSource?.module ?: "vod")
                                }
                            }
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                        is ShowItem -> {
                            val series = ref.series
                            val playlistId = ref.playlistId
                            // This mirrors the movie branch, but the cache key's flag is true,
                            // synopsis comes from plot and the module falls back to "series".
                            val cached = if (isSeriesEntity()) itemCache[VodBrowseActivity.buildCacheKey(playlistId, series.seriesId.toString(), true)] else null
                            val info = if (cached == null) MetaLookup.getCachedSeriesInfo(playlistId, series.seriesId, series.name) else null
                            val intent = Intent(this, SeriesDetailActivity::class.java).apply {
                                putExtra("extra_series_id", series.seriesId)
                                putExtra("extra_name", info?.name ?: series.name)
                                putExtra("extra_playlist_id", playlistId)
                                putExtra("extra_poster", info?.posterUrl ?: series.posterUrl)
                                putExtra("extra_background", info?.backdropUrl ?: series.backdropUrl ?: series.posterUrl)
                                putExtra("extra_logo", info?.logoUrl ?: series.logoUrl)
                                putExtra("extra_rating", info?.rating ?: series.rating)
                                putExtra("extra_cast", info?.cast ?: series.cast)
                                putExtra("extra_director", info?.director ?: series.director)
                                putExtra("extra_synopsis", info?.plot ?: series.plot)
                                if (cached != null) {
                                    putExtra("extra_stalker_item_json", ChannelHelper.toJson(cached))
                                    putExtra("extra_stalker_module", activeSource?.module ?: "series")
                                }
                            }
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                        is app.vod.ResumeItem -> {}
                        else -> {}
                    }
                }
            }
            4 -> {
                // Kind 4 turns content items into previews typed "movie" or "series", with numeric
                // ids as strings. Resume items show resume options instead.
                val item = value as ContentItem
                with(activity) {
                    when (val ref = item) {
                        is MovieItem -> {
                            val stream = ref.vod
                            loadMetaDetails(
                                MetaPreview(
                                    stream.vodId.toString(),
                                    "movie",
                                    stream.name,
                                    stream.posterUrl,
                                    stream.backdropUrl,
                                ),
                            )
                        }
                        is ShowItem -> {
                            val series = ref.series
                            loadMetaDetails(
                                MetaPreview(
                                    series.seriesId.toString(),
                                    "series",
                                    series.name,
                                    series.posterUrl,
                                    series.backdropUrl,
                                ),
                            )
                        }
                        is app.vod.ResumeItem -> {
                            showResumeOptions(ref.entity)
                        }
                        else -> {}
                    }
                }
            }
            else -> {
                // Any other kind reloads the whole screen.
                activity.reloadContent(false)
            }
        }
    }
}
