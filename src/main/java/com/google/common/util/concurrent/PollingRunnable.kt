/*
 * Runs one of four delayed tasks, picked by kind, with first holding the screen or Context and
 * second holding the task's input. The add-on and VOD preview tasks check that the posted item is
 * still the focused one and that the lists have stopped scrolling. They then build preview text
 * and images from cached metadata or the item's own fields, hand them to the activity, and start a
 * coroutine load when details are missing. The server task waits for idle lists, then calls a
 * supplied callback. The screen-time task reposts itself every second and adds elapsed time to
 * per-profile usage in shared preferences.
 */
package com.google.common.util.concurrent

import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.AddonResumeMetaLoader
import app.addon.ui.BrowseItem
import app.addon.ui.CatalogItem
import app.addon.ui.CollectionFolderItem
import app.addon.ui.NextUpEpisode
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory
import app.addon.ui.loadMetaDetail
import app.dialog.LifecycleRefreshObserver
import app.kotlin.SupportUtils
import app.vod.VodMetaUpdater

import android.content.Context
import android.os.SystemClock

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

// Runnable shared by several call sites; kind selects the task and first/second hold its inputs.
class PollingRunnable : Runnable {
    /**
     * Selects the task: 3 the add-on browse preview, 4 the screen-time tick, 10 the server browse
     * settle wait, 11 the VOD browse preview. Any other value does nothing.
     */
    val kind: Int
    /**
     * Holds the task input: the BrowseItem for kinds 3 and 11, the LifecycleRefreshObserver for
     * kind 4, and the callback for kind 10. first holds the activity, or the Context for kind 4.
     */
    val second: Any?
    var first: Any?

    constructor(first: Any?, kind: Int, second: Any?) {
        // Arguments come in the order first, kind, second; the other two constructors use
        // different orders, so a caller must match the overload it calls.
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Each branch casts first and second without checking, so a kind paired with the wrong types
     * throws ClassCastException. Branches that retry repost this same object rather than a new
     * one.
     */
    override fun run() {
        when (this.kind) {
            3 -> {
                val activity = first as AddonsBrowseActivity
                // Once the screen is finishing or destroyed, nothing is bound or reposted, which
                // ends the retry chain.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val item = second as BrowseItem
                    // Identity check: if focus has moved to another item since this was posted,
                    // the stale preview is dropped and not retried.
                    if (activity.focusedItem === item) {
                        // While either list scrolls, the preview
                        // retries every 80 ms (see the end of this branch).
                        if (activity.recyclerRows.scrollState == RecyclerView.SCROLL_STATE_IDLE && activity.recyclerCategoryGrid.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                            // Posted before the item type is examined, so the backdrop expand is
                            // scheduled for every item kind; a delay of 2 seconds becomes 2000 ms
                            // on focusHandler.
                            if (activity.layout.focusedPosterBackdropExpandEnabled) {
                                activity.focusHandler.postDelayed(
                                    activity.focusRunnable,
                                    activity.layout.focusedPosterBackdropExpandDelaySeconds * 1000L
                                )
                            }
                            // For catalogue items, each field prefers the cached detail and falls
                            // back to the preview meta.
                            if (item is CatalogItem) {
                                val meta = item.preview
                                val type = meta.type
                                val id = meta.id
                                // The cache is consulted only when both type and id are non-blank;
                                // otherwise every field comes from the preview.
                                val detail = if (type != null && !type.isBlank() && id != null && !id.isBlank()) {
                                    AddonMetaCache.get(type, id)
                                } else {
                                    null
                                }
                                // An empty list in the detail counts as missing and falls back to
                                // the meta list. The result is capped, so seven cast names keep
                                // the first five, and directors keep at most two.
                                val cast = (detail?.castNames?.takeIf { it.isNotEmpty() } ?: meta.castNames).take(5)
                                val directors = (detail?.directorNames?.takeIf { it.isNotEmpty() } ?: meta.directorNames).take(2)
                                val background = detail?.background ?: meta.background ?: meta.poster
                                val name = detail?.name ?: meta.name
                                val logo = detail?.logo?.takeIf { !it.isBlank() } ?: meta.logo
                                // Rating order: cached detail, then a non-blank override, then the
                                // preview rating if non-blank, and finally meta.imdbRating as it
                                // stands.
                                val imdbRating = detail?.imdbRating
                                    ?: item.ratingOverride?.takeIf { !it.isBlank() }
                                    ?: item.preview.imdbRating?.takeIf { !it.isBlank() }
                                    ?: meta.imdbRating
                                // getRating receives the chosen rating as the fallback value for
                                // this type and id, and formatRating turns the result into display
                                // text.
                                val rating = AddonsBrowseActivity.formatRating(
                                    AddonMetaCache.getRating(meta.type, meta.id, imdbRating)
                                )
                                val metaLine = AddonMetaFormat.metaLine(
                                    detail?.released ?: meta.released,
                                    detail?.year ?: meta.year,
                                    detail?.runtime ?: meta.runtime,
                                    detail?.genres?.takeIf { it.isNotEmpty() } ?: meta.genres
                                )
                                // When there are no names, the label is an empty string, so the
                                // activity gets "" rather than a bare label.
                                val friendlyCast = if (cast.isNotEmpty()) "Cast: " + cast.joinToString(", ") else ""
                                val friendlyDirector = if (directors.isNotEmpty()) "Director: " + directors.joinToString(", ") else ""
                                val synopsis = detail?.description?.takeIf { !it.isBlank() } ?: meta.description
                                activity.bindPreview(background, name, logo, rating, metaLine, friendlyCast, friendlyDirector, synopsis)
                                return
                            }
                            if (item is ResumeItem) {
                                val e = item.entity
                                // The id comes from addonId with any series-episode suffix
                                // stripped when the entry looks like a series. If addonId is null
                                // or the result is blank, contentId is used instead, with its
                                // add-on prefix removed. For example, "addon_movie_tt1" gives
                                // "tt1".
                                val resumeId = e.addonId?.let {
                                    stripSeriesEpisodeSuffix(
                                        it,
                                        e.season != null || e.addonType == "series" || e.contentType == "series"
                                    )
                                }?.takeIf { !it.isBlank() } ?: stripSeriesEpisodeSuffix(
                                    e.contentId.removePrefix("addon_series_").removePrefix("addon_movie_"),
                                    e.season != null || e.contentId.startsWith("addon_series_")
                                )
                                // Type falls back from addonType to contentType, then to movie
                                // when there is no season and to series otherwise.
                                val type = e.addonType ?: e.contentType ?: if (e.season == null) "movie" else "series"
                                val metaDetail = if (!resumeId.isBlank()) AddonMetaCache.get(type, resumeId) else null
                                // A cache hit binds the full detail at once, with no load.
                                if (metaDetail != null) {
                                    activity.bindResumePreview(e, item, metaDetail)
                                    return
                                }
                                // On a cache miss, the entry's own data is bound first so the
                                // panel is not empty, then the loader runs on the IO dispatcher,
                                // and its job is kept in previewJob.
                                if (!resumeId.isBlank()) {
                                    activity.bindResumePreview(e, item, null)
                                    activity.previewJob = activity.lifecycleScope.launch(Dispatchers.IO) {
                                        AddonResumeMetaLoader(activity, type, resumeId, item, e).run()
                                    }
                                    return
                                }
                                // With a blank id no lookup is possible, so only the entry's
                                // stored data is shown.
                                activity.bindResumePreview(e, item, null)
                                return
                            }
                            // A load starts only when no cached detail exists and the item lacks
                            // cast or meta text. If the item already has both, it is bound with a
                            // null detail and nothing is loaded.
                            if (item is NextUpEpisode) {
                                val detail = AddonMetaCache.get(item.seriesType, item.seriesId)
                                if (detail == null) {
                                    val cast = item.cast
                                    val meta = item.meta
                                    if (cast == null || cast.isBlank() || meta == null || meta.isBlank()) {
                                        activity.bindNextUpPreview(item, null)
                                        activity.previewJob = activity.lifecycleScope.launch(Dispatchers.IO) {
                                            activity.loadMetaDetail(item)
                                        }
                                        return
                                    }
                                }
                                activity.bindNextUpPreview(item, detail)
                                return
                            }
                            // Meta line example: three effective sources give the collection
                            // title, a bullet, then "3 catalogues", and one source gives "1
                            // catalogue". With none, an unsupported-source notice is shown if
                            // there are TMDB sources; otherwise the line is just the collection
                            // title.
                            if (item is CollectionFolderItem) {
                                val source = item.collection
                                val folder = item.folder
                                val sourceCount = folder.effectiveSourceCount
                                val metaLine = if (sourceCount > 0) {
                                    source.title + "  \u2022  " + (if (sourceCount == 1) "1 catalogue" else "$sourceCount catalogues")
                                } else if (folder.tmdbSourceCount > 0) {
                                    source.title + "  \u2022  Nuvio TMDB (not supported)"
                                } else {
                                    source.title
                                }
                                // Background order: the folder hero backdrop, then the collection
                                // backdrop (blank values skipped), then the folder cover as it is.
                                val background = folder.heroBackdropUrl?.takeIf { !it.isBlank() }
                                    ?: source.backdropImageUrl?.takeIf { !it.isBlank() }
                                    ?: folder.coverImageUrl
                                val title = folder.title
                                // A blank folder title falls back to the collection title. Rating,
                                // cast and director are left empty for folders.
                                activity.bindPreview(
                                    background,
                                    if (title.isBlank()) source.title else title,
                                    folder.titleLogoUrl,
                                    "",
                                    metaLine,
                                    "",
                                    "",
                                    "Browse " + folder.title + " in " + source.title
                                )
                                return
                            }
                            // A See All tile reuses the activity's current backdrop and has no
                            // logo.
                            if (item is SeeAllCategory) {
                                val categoryTitle = item.categoryTitle
                                activity.bindPreview(
                                    activity.backdropUrl,
                                    categoryTitle,
                                    null,
                                    "",
                                    "See All",
                                    "",
                                    "",
                                    "View all titles in " + categoryTitle
                                )
                            }
                            // Reached once the lists are idle, even for item types that matched
                            // nothing, so no retry follows.
                            return
                        }
                        // Reached only while a list is scrolling.
                        activity.previewDelayHandler.postDelayed(this, 80L)
                    }
                }
            }

            // Screen-time tick, one per second while it keeps reposting.
            4 -> {
                val context = first as Context
                // A non-null block reason is passed to resultAction and the tick is not reposted,
                // so tracking stops until something posts it again.
                val blockReason = SupportUtils.getParentalBlockReason(context)
                val tracker = second as LifecycleRefreshObserver
                if (blockReason != null) {
                    tracker.resultAction(blockReason)
                } else {
                    // tickAction tells whether this tick counts, e.g. only while something plays.
                    if (tracker.tickAction() == true) {
                        // elapsedRealtime is monotonic, so changing the wall clock does not
                        // distort the measured interval.
                        val now = SystemClock.elapsedRealtime()
                        val profilePrefs = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                        // A missing active profile is treated as "Default".
                        val profile = profilePrefs.getString("active_profile", "Default") ?: "Default"
                        // time since the last tick, only counted while the same profile stays active
                        val elapsed = if (LifecycleRefreshObserver.lastMessage == profile) {
                            (now - LifecycleRefreshObserver.lastUpdateMillis).coerceIn(0L, 1000L)
                        } else {
                            // On the first tick, or after a profile switch, nothing is counted, so
                            // no profile is charged for another's time. Example: the previous tick
                            // at 5000 ms and now at 6020 ms for the same profile gives 1020,
                            // capped to 1000.
                            0L
                        }
                        // These are shared statics, so every instance measures from the last tick
                        // of any instance. They must be written after elapsed is computed.
                        LifecycleRefreshObserver.lastUpdateMillis = now
                        LifecycleRefreshObserver.lastMessage = profile
                        // Usage is stored only when the profile has screen time enabled, though
                        // the timestamp above moves forward either way.
                        val screenTime = ParentalControl(context).settingsFor(profile).screenTime
                        if (screenTime != null && screenTime.enabled) {
                            val usagePrefs = context.getSharedPreferences("parental_screen_time", Context.MODE_PRIVATE)
                            // The day string uses the device's default time zone. When it changes,
                            // the whole file is cleared, resetting every profile's counters,
                            // before the new date is stored.
                            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                            if (usagePrefs.getString("date", "") != today) {
                                usagePrefs.edit().clear().putString("date", today).apply()
                            } else {
                                usagePrefs.getInt("mins_" + profile, 0)
                            }
                            val usage = context.getSharedPreferences("parental_screen_time", Context.MODE_PRIVATE)
                            // The millis key is seeded from minutes when it is absent. Example: 12
                            // minutes stored and no millis gives 720000, plus 1000 makes 721000,
                            // and the integer division stores 12 minutes back.
                            val totalMillis = usage.getLong("millis_" + profile, usage.getInt("mins_" + profile, 0) * 60000L) +
                                elapsed.coerceIn(0L, 60000L)
                            usage.edit()
                                .putLong("millis_" + profile, totalMillis)
                                .putInt("mins_" + profile, (totalMillis / 60000).toInt())
                                .apply()
                        }
                    }
                    // The tick reposts itself every 1000 ms on the tracker's handler for as long
                    // as no block reason is returned.
                    tracker.handler.postDelayed(this, 1000L)
                }
            }

            // Server browse: waits until both lists are idle, then runs the callback once.
            10 -> {
                val activity = first as ServersBrowseActivity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (activity.recyclerRows.scrollState == RecyclerView.SCROLL_STATE_IDLE && activity.recyclerCategoryGrid.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        (second as () -> Any?).invoke()
                        return
                    }
                    // Unlike kind 3, there is no focused-item check, so the callback runs for
                    // whatever is current once scrolling stops.
                    activity.previewDelayHandler.postDelayed(this, 80L)
                }
            }

            // VOD browse preview for the row last clicked.
            11 -> {
                val activity = first as VodBrowseActivity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val item = second as BrowseItem
                    if (activity.lastClickedRow === item) {
                        // Only the rows list is checked here; while it scrolls, the task retries
                        // every 80 ms on mainHandler.
                        if (activity.recyclerRows.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                            activity.mainHandler.postDelayed(this, 80L)
                        } else if (item is CatalogItem) {
                            val cat = item.preview
                            // The id must parse to a positive Int: "123" loads stream 123, while a
                            // non-numeric id such as "tt12" gives null and the preview is built
                            // from the catalogue fields instead.
                            val streamId = cat.id.toIntOrNull()
                            // An item counts as a series if either its own type or the screen's
                            // content type says so.
                            val isSeries = cat.type == "series" || activity.contentType == "series"
                            // The stream lookup is used for movies and cachedBackdrops for series;
                            // either may be null when the id is absent, and startLoading receives
                            // that null.
                            if (!activity.isSeriesEntity() && streamId != null && streamId > 0 && activity.playlistId > 0L) {
                                val stream = if (!isSeries) activity.vodStreamsById[streamId] else null
                                val series = if (isSeries) activity.cachedBackdrops[streamId] else null
                                activity.startLoading(streamId, isSeries, activity.playlistId, cat.name, cat.poster, stream, series)
                            } else {
                                val genres = cat.genres
                                val quickInfo = VodBrowseActivity.joinMetaParts(
                                    cat.year,
                                    cat.runtime,
                                    genres?.joinToString(", ")
                                )
                                // When the joined names are blank, the label becomes an empty
                                // string rather than a bare "Cast:" or "Director:".
                                val castNames = cat.castNames.joinToString(", ").takeIf { !it.isBlank() }
                                val cast = (if (castNames != null) "Cast: $castNames" else null) ?: ""
                                val directorNames = cat.directorNames.joinToString(", ").takeIf { !it.isBlank() }
                                val director = (if (directorNames != null) "Director: $directorNames" else null) ?: ""
                                activity.showPreview(
                                    cat.background,
                                    cat.name,
                                    cat.logo,
                                    VodBrowseActivity.formatRating(cat.imdbRating),
                                    quickInfo,
                                    cast,
                                    director,
                                    cat.description ?: ""
                                )
                            }
                        } else if (item is ResumeItem) {
                            val e = item.entity
                            val season = e.season
                            // A season of 0 or a null season is treated as a movie.
                            val isSeries = season != null && season > 0
                            val itemPlaylistId = if (isSeries) {
                                // The playlist id is read from an addonId shaped like
                                // "series:7:42" or "vod:7:42", giving 7. It falls back to the
                                // screen's playlist when addonId is null or not numeric.
                                e.addonId?.removePrefix("series:")?.substringBefore(':')?.toLongOrNull() ?: activity.playlistId
                            } else {
                                e.addonId?.removePrefix("vod:")?.substringBefore(':')?.toLongOrNull() ?: activity.playlistId
                            }
                            val itemId = if (isSeries) {
                                // The series id is the second colon segment, so "series:7:42"
                                // gives 42. Fallbacks parse contentId: "vod_series_7_42" gives 42
                                // and "series_42_3" gives 42. Otherwise the id is 0.
                                e.addonId?.removePrefix("series:")?.split(":")?.getOrNull(1)?.toIntOrNull()
                                    ?: e.contentId.removePrefix("vod_series_").substringAfter('_').substringBefore(':').toIntOrNull()
                                    ?: e.contentId.removePrefix("series_").substringBefore('_').toIntOrNull()
                                    ?: 0
                            } else {
                                // For a movie, "vod:7:42" gives 42, "vod_movie_7_42" gives 42 and
                                // "vod_42" gives 42. Otherwise the id is 0.
                                e.addonId?.removePrefix("vod:")?.substringAfter(':')?.toIntOrNull()
                                    ?: e.contentId.removePrefix("vod_movie_").substringAfter('_').toIntOrNull()
                                    ?: e.contentId.removePrefix("vod_").toIntOrNull()
                                    ?: 0
                            }
                            // episodeLine is used only by the fallback preview below.
                            val episodeLine = if (season != null && season > 0) {
                                AddonMetaFormat.continueWatchingMetaLine(e.season, e.episodeNum, e.episodeTitle, e.title)
                            } else {
                                AddonMetaFormat.continueWatchingMetaLine(null, null, null, e.title)
                            }
                            // Both ids must be positive for the async update. The previous
                            // previewJob is cancelled first, so only the latest load can update
                            // the preview.
                            if (itemId > 0 && itemPlaylistId > 0L) {
                                val stream = if (!isSeries) activity.vodStreamsById[itemId] else null
                                val series = if (isSeries) activity.cachedBackdrops[itemId] else null
                                val title = e.title
                                val posterUrl = e.posterUrl
                                val synopsis = e.synopsis
                                activity.previewJob?.cancel(null)
                                // lifecycleScope's default dispatcher is the main thread, and the
                                // job is cancelled when the activity's lifecycle is destroyed.
                                activity.previewJob = activity.lifecycleScope.launch {
                                    VodMetaUpdater(
                                        activity, isSeries, series, posterUrl.orEmpty(), stream, e, title, synopsis,
                                        itemPlaylistId, itemId
                                    ).update()
                                }
                            } else {
                                // Fallback: shows the resume entry's stored fields directly, with
                                // null text replaced by "".
                                activity.showPreview(
                                    e.backgroundUrl,
                                    e.title,
                                    e.logoUrl,
                                    VodBrowseActivity.formatRating(e.rating),
                                    episodeLine,
                                    e.cast ?: "",
                                    e.director ?: "",
                                    e.synopsis ?: ""
                                )
                            }
                        } else if (item is NextUpEpisode) {
                            // The formatter takes season, episode, episode title and series name,
                            // and may return blank.
                            var quickInfo = AddonMetaFormat.continueWatchingMetaLine(
                                item.season, item.episode, item.episodeTitle, item.name
                            )
                            val backdrop = item.backgroundUrl
                            val title = item.name
                            val logo = item.logoUrl
                            val ratingText = VodBrowseActivity.formatRating(item.rating)
                            if (quickInfo.isBlank()) {
                                // This builds a fallback line when the formatter returns blank.
                                // Season 2, episode 5 gives "S2 E5  •  " followed by the episode
                                // title.
                                quickInfo = "S" + item.season + " E" + item.episode + "  \u2022  " + item.episodeTitle.orEmpty()
                            }
                            activity.showPreview(
                                backdrop,
                                title,
                                logo,
                                ratingText,
                                quickInfo,
                                item.cast ?: "",
                                item.director ?: "",
                                item.synopsis ?: item.seriesSynopsis ?: ""
                            )
                        } else if (item is SeeAllCategory) {
                            // Example: 25 titles gives "25 titles" and "View all 25 titles in
                            // Drama.", while 0 gives "Browse category" and no count in the
                            // synopsis.
                            val countLine = if (item.totalCount > 0) "${item.totalCount} titles" else "Browse category"
                            val synopsis = if (item.totalCount > 0) {
                                "View all " + item.totalCount + " titles in " + item.categoryName + "."
                            } else {
                                "View all titles in " + item.categoryName + "."
                            }
                            // See All tiles show no backdrop, logo or rating.
                            activity.showPreview(null, item.categoryName, null, "", countLine, "", "", synopsis)
                        } else if (item is CollectionFolderItem) {
                            // collection folders show no preview here
                        }
                    }
                }
            }
        }
    }

    /**
     * Arguments come in the order second, first, flag, kind; only second, first and kind are
     * stored.
     */
    constructor(second: Any?, first: Any?, flag: Boolean, kind: Int) {
        this.kind = kind
        this.second = second
        this.first = first
    }

    /**
     * Builds the kind 10 task directly from the activity and the callback to run once scrolling
     * settles.
     */
    constructor(activity: ServersBrowseActivity, onSettled: () -> Any?) {
        this.kind = 10
        this.first = activity
        this.second = onSettled
    }
}
