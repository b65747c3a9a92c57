/*
 * Fills the VOD browse preview panel for one movie or series item, using either the item already
 * in memory or details fetched through the playlist's client. Type 3 playlists with an in-memory
 * item are shown without any fetch; otherwise details load on the IO dispatcher and are shown only
 * if the activity is still alive. All four show methods map their model onto the same showPreview
 * fields through shared helpers for runtime, genres and the cast and director prefixes.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodDetail
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class VodMetaUpdater(
        private val activity: VodBrowseActivity,
        private val isSeries: Boolean,
        private val seriesItem: SeriesItem?,
        private val fallbackArt: String,
        private val stream: VodStream?,
        private val resumeEntity: ResumePlaybackEntity?,
        private val fallbackName: String,
        private val fallbackSynopsis: String?,
        private val playlistId: Long,
        private val itemType: Int,
) {
    /**
     * Only the playlist load and the fetches switch to Dispatchers.IO; showPreview runs on the
     * caller's dispatcher, so callers must start this from one that can update views.
     */
    suspend fun update() {
        // The activity's in-memory playlists are checked first, and loadPlaylist on IO runs only
        // when no id matches.
        var playlist = activity.playlists.firstOrNull { it.id == playlistId }
        if (playlist == null) {
            playlist = withContext(Dispatchers.IO) {
                activity.loadPlaylist(playlistId)
            }
        }
        // A null item here does not return, so control falls through to the fetch path.
        if (playlist != null && playlist.type == 3) {
            if (isSeries) {
                seriesItem?.let {
                    showSeriesPreview(it)
                    return
                }
            } else {
                stream?.let {
                    showStreamPreview(it)
                    return
                }
            }
        }
        // When no playlist was found, client is null and that null is passed on to both fetch
        // methods.
        val client = playlist?.let { activity.createClient(it) }
        if (!isSeries) {
            val detail = withContext(Dispatchers.IO) {
                activity.fetchVodStream(client, playlistId, itemType, fallbackName, fallbackArt, stream)
            }
            // The activity may have closed during the fetch, so the result is dropped rather than
            // shown.
            if (!activity.isFinishing && !activity.isDestroyed) {
                showDetail(detail)
            }
        } else {
            val info = withContext(Dispatchers.IO) {
                activity.fetchSeries(client, playlistId, itemType, fallbackName, fallbackArt, seriesItem)
            }
            if (!activity.isFinishing && !activity.isDestroyed) {
                // A null series fetch falls back to the in-memory item; with neither, nothing is
                // shown.
                if (info != null) showSeriesInfo(info) else seriesItem?.let { showSeriesPreview(it) }
            }
        }
    }

    private fun showSeriesPreview(item: SeriesItem) {
        // Series runtime is already in minutes, so 45 gives "45m"; zero or less omits it.
        val runtime = if (item.runtime > 0) "${item.runtime}m" else null
        activity.showPreview(
                bg = item.backdropUrl ?: fallbackArt,
                title = item.name?.takeIf { it.isNotBlank() } ?: fallbackName,
                logo = item.logoUrl,
                rating = VodBrowseActivity.formatRating(item.rating),
                meta = VodBrowseActivity.joinMetaParts(item.year?.toString(), runtime, item.genre),
                cast = castLine(item.cast),
                director = directorLine(item.director),
                synopsis = item.plot,
        )
    }

    private fun showStreamPreview(item: VodStream) {
        // Stream runtime is in seconds and floored to minutes: 5430 / 60 gives "90m".
        val runtime = if (item.runtimeSecs > 0) "${item.runtimeSecs / 60}m" else null
        activity.showPreview(
                bg = item.backdropUrl ?: fallbackArt,
                title = item.name?.takeIf { it.isNotBlank() } ?: fallbackName,
                logo = item.logoUrl,
                rating = VodBrowseActivity.formatRating(item.rating),
                meta = VodBrowseActivity.joinMetaParts(item.year?.toString(), runtime, item.genre),
                cast = castLine(item.cast),
                director = directorLine(item.director),
                synopsis = item.synopsis.orEmpty(),
        )
    }

    private fun showSeriesInfo(info: SeriesInfo) {
        val runtime = if (info.runtime > 0) "${info.runtime}m" else null
        val title = info.name?.takeIf { it.isNotBlank() } ?: fallbackName
        // With a resume record, the meta line takes its season, episode number and episode title
        // plus the split genre list.
        val meta = if (resumeEntity != null) {
            AddonMetaFormat.continueWatchingMetaLine(resumeEntity.season, resumeEntity.episodeNum, resumeEntity.episodeTitle, title, genreList(info.genre), runtime, info.year?.toString())
        } else VodBrowseActivity.joinMetaParts(info.year?.toString(), runtime, info.genre)
        activity.showPreview(
                bg = info.backdropUrl,
                title = title,
                logo = info.logoUrl,
                rating = VodBrowseActivity.formatRating(info.rating),
                meta = meta,
                cast = castLine(info.cast),
                director = directorLine(info.director),
                synopsis = fallbackSynopsis?.takeIf { it.isNotBlank() } ?: info.plot.orEmpty(),
        )
    }

    private fun showDetail(detail: VodDetail) {
        val runtime = if (detail.runtimeSecs > 0) "${detail.runtimeSecs / 60}m" else null
        val title = detail.name?.takeIf { it.isNotBlank() } ?: fallbackName
        val meta = if (resumeEntity != null) {
            // Movies have no episodes, so season, episode and episode title are passed as null.
            AddonMetaFormat.continueWatchingMetaLine(null, null, null, title, genreList(detail.genre), runtime, detail.year?.toString())
        } else VodBrowseActivity.joinMetaParts(detail.year?.toString(), runtime, detail.genre)
        activity.showPreview(
                bg = detail.backdropUrl,
                title = title,
                logo = detail.logoUrl,
                rating = VodBrowseActivity.formatRating(detail.rating),
                meta = meta,
                cast = castLine(detail.cast),
                director = directorLine(detail.director),
                synopsis = fallbackSynopsis?.takeIf { it.isNotBlank() } ?: detail.synopsis.orEmpty(),
        )
    }

    /**
     * Splits on commas and slashes and drops blanks: "Drama / Crime, " becomes [Drama, Crime];
     * null stays null.
     */
    private fun genreList(raw: String?): List<String>? = raw?.split(',', '/')?.map { it.trim() }?.filter { it.isNotEmpty() }

    /**
     * The prefix is added only when missing, so "A, B" becomes "Cast: A, B"; null or blank gives
     * an empty string, and directorLine follows the same rule.
     */
    private fun castLine(raw: String?): String = raw?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("Cast:")) it else "Cast: $it" }.orEmpty()
    private fun directorLine(raw: String?): String = raw?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("Director:")) it else "Director: $it" }.orEmpty()
}
