/*
 * Resolves the playlist, stops with a message when the profile may not use it, then builds the
 * series either from a type 3 source's item or by a lookup in the regular catalogue. Both paths
 * store the series on the activity and then call populateDetails, loadLibraryState and loadDetails
 * in that order.
 */
package app.vod

import app.kotlin.SupportUtils
import app.text.SourceListFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

/**
 * Loads the playlist and the series shown by the detail screen and applies the profile's restrictions.
 */
internal suspend fun loadSeriesDetail(
    playlistId: Long,
    activity: SeriesDetailActivity,
    seriesId: Int
) {
    // A playlistId of 0 means none was given, so the active playlist is used; both reads run on
    // the IO dispatcher.
    activity.playlist = if (playlistId != 0L) {
        withContext(Dispatchers.IO) {
            AppDatabase.getInstance(activity).playlistDao().getById(playlistId)
        }
    } else {
        withContext(Dispatchers.IO) {
            AppDatabase.getInstance(activity).playlistDao().getActive()
        }
    }
    val playlist = activity.playlist
    // A missing playlist gets the same restriction message as a blocked one, and loading ends
    // there.
    if (playlist == null || !SupportUtils.isPlaylistAllowed(activity, playlist.id)) {
        SupportUtils.showMessageScreen(activity, "This source is restricted for this profile.")
        return
    }
    // Type 3 playlists carry the series either in the intent or fetched from the portal
    val stalkerFromPlaylist = if (activity.playlist?.type == 3) {
        // The item JSON from the intent comes first; only when parsing yields null is the series
        // fetched by id, and that fetch also sets catalogCache from the returned module.
        ChannelHelper.parseStalkerItem(activity.intent.getStringExtra("extra_stalker_item_json"))
            ?: ChannelHelper.loadStalkerSeries(
                seriesId,
                activity.playlist!!.id,
                activity,
                true
            )?.let { (item, module) ->
                activity.catalogCache = Library(module, emptyList())
                item
            }
    } else {
        null
    }
    // This is non-null only for type 3 playlists; every other type falls through to the catalogue
    // lookup further down.
    if (stalkerFromPlaylist != null) {
        val restrictions = ParentalControl.activePolicy(ParentalControl(activity))
        val category = stalkerFromPlaylist.category
        // A null category is never treated as restricted; otherwise either the plain category
        // check or the series-prefixed key can block it.
        if (
            category != null &&
            (
                SourceListFilter.isCategoryRestricted(
                    activity.playlist!!.id,
                    ":",
                    category,
                    restrictions
                ) ||
                    restrictions.blocks(
                        SourceListFilter.buildSeriesCategoryKey(
                            activity.playlist!!.id,
                            "series:",
                            ":",
                            category
                        )
                    )
                )
        ) {
            SupportUtils.showMessageScreen(activity, "This category is restricted for this profile.")
            return
        }
        activity.stalkerCredentials = stalkerFromPlaylist
        // catalogCache is already set when the series was fetched above; for an item taken from
        // the intent, the module extra is used, or "series" when that extra is missing or blank.
        if (activity.catalogCache == null) {
            activity.catalogCache = Library(
                activity.intent.getStringExtra("extra_stalker_module")
                    ?.takeIf { it.isNotBlank() }
                    ?: "series",
                emptyList()
            )
        }
        val series = ChannelHelper.toSeriesItem(stalkerFromPlaylist)
        activity.series = series
        SeriesDetailActivity.populateDetails(activity, series)
        SeriesDetailActivity.loadLibraryState(activity, series)
        SeriesDetailActivity.loadDetails(activity, series)
        return
    }
    activity.streamSource = activity.playlist?.let { activity.createStreamSource(it) }
    val found = SeriesDetailActivity.findSeriesItem(activity, seriesId)
    activity.series = found
    // An unknown series closes the screen without any message.
    if (found == null) {
        activity.finish()
        return
    }
    // A null result from loadStalkerInfo keeps the series that was found.
    val series = SeriesDetailActivity.loadStalkerInfo(activity, found) ?: found
    activity.series = series
    SeriesDetailActivity.populateDetails(activity, series)
    // Only this path stores the trailer in pendingExtra.
    activity.pendingExtra = series.youtubeTrailer
    SeriesDetailActivity.loadLibraryState(activity, series)
    SeriesDetailActivity.loadDetails(activity, series)
}
