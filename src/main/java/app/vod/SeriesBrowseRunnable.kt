/*
 * Runs one UI task for SeriesBrowseActivity, chosen by kind: filling the details panel from the
 * pending focused entry, focusing the first poster, scrolling the posters to the top, or restoring
 * the selection. Kind 0 takes and clears pendingEntry, so many posts apply only the latest entry,
 * and only once. For a series, each field comes from cached SeriesInfo when present and from the
 * SeriesItem otherwise. A SeriesInfoLoader is then launched, replacing any earlier detailsJob.
 */
package app.vod

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

internal class SeriesBrowseRunnable(
    private val activity: SeriesBrowseActivity,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // Apply the entry that was focused last.
                val pending = activity.pendingEntry
                // The entry is cleared before use, so a later run with no new focus does nothing;
                // entries that are neither ShowItem nor ResumeItem are dropped.
                activity.pendingEntry = null
                if (pending != null) if (pending is ShowItem) {
                    var directorLine = ""
                    val seriesEntry = pending
                    var entryPlaylistId: Long? = seriesEntry.playlistId
                    // A playlistId of 0 or below counts as missing, falling back to the selected
                    // category's playlist and then to 0.
                    if (seriesEntry.playlistId <= 0L) entryPlaylistId = null
                    val playlistId = entryPlaylistId ?: activity.selectedCategory?.playlistId ?: 0L
                    val series: SeriesItem = seriesEntry.series
                    // The cache is keyed by playlist, series id and name; a null result means each
                    // field below falls back to the series.
                    val info: SeriesInfo? = MetaLookup.getCachedSeriesInfo(playlistId, series.seriesId, series.name)
                    activity.textTitle.text = info?.name ?: series.name
                    val rating = info?.rating ?: series.rating
                    activity.setRating(rating)
                    // The info runtime is used only when positive; for example, info 0 and series
                    // 45 gives 45, which reaches buildMetaLine as 2700.
                    val runtime = if (info != null && info.runtime > 0) info.runtime else series.runtime
                    activity.textMeta.text = SeriesBrowseActivity.buildMetaLine(info?.year ?: series.year, runtime * 60, info?.genre ?: series.genre)
                    val textCast: TextView = activity.textCast
                    var cast = info?.cast ?: series.cast
                    val castLine: String
                    if (cast != null) {
                        // A blank cast is treated like a missing one, so "   " yields an empty
                        // line rather than a bare label.
                        if (cast.isBlank()) cast = null
                        castLine = if (cast != null) "Cast: $cast" else ""
                    } else castLine = ""
                    textCast.text = castLine
                    activity.textDirector.text = run {
                        // The director follows the same order, info first and then the series,
                        // with blank values giving an empty line.
                        var director: String? = info?.director
                        if (director == null) {
                            director = series.director
                        }
                        if (director != null) {
                            if (director.isBlank()) director = null
                            if (director != null) {
                                directorLine = "Director: $director"
                            }
                        }
                        directorLine
                    }
                    activity.textSynopsis.text = info?.plot ?: series.plot
                    activity.setBackdrop(info?.backdropUrl ?: series.backdropUrl, series.posterUrl)
                    val posterUrl = series.posterUrl
                    // The earlier details load is cancelled, so it cannot finish late and
                    // overwrite this entry's panel; the loader gets the poster URL captured here.
                    activity.detailsJob?.cancel(null)
                    activity.detailsJob = activity.lifecycleScope.launch {
                        SeriesInfoLoader(activity, playlistId, series, posterUrl).run()
                    }
                } else {
                    if (pending is ResumeItem) {
                        val resumeEntry = pending
                        // A resume entry shows only its title and poster; the other fields are
                        // cleared so text from the previous entry is not left behind.
                        activity.textTitle.text = resumeEntry.entity.title
                        activity.setRating(null)
                        activity.textMeta.text = ""
                        activity.textCast.text = ""
                        activity.textDirector.text = ""
                        activity.textSynopsis.text = ""
                        activity.setBackdrop(null, resumeEntry.entity.posterUrl)
                    }
                }
                return
            }
            1 -> {
                val recycler: RecyclerView = activity.recyclerPosters
                // This returns null when position 0 is not laid out, and focus then stays where it
                // is.
                val holder = recycler.findViewHolderForAdapterPosition(0)
                holder?.itemView?.requestFocus()
                return
            }
            2 -> {
                // Kind 2 and any kind above 3 both restore the selection.
                activity.restoreSelection()
                return
            }
            3 -> {
                val recycler: RecyclerView = activity.recyclerPosters
                recycler.scrollToPosition(0)
                return
            }
            else -> {
                activity.restoreSelection()
                return
            }
        }
    }
}
