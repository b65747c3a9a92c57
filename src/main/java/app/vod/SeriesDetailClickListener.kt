/*
 * Click handler for the series detail screen, where `kind` picks the action: play the default
 * episode from the start, save the series in a coroutine, mark the selected season watched, or,
 * for any other kind, open a trailer in an outside app. The save path returns early unless both
 * the series and the playlist are loaded.
 */
package app.vod

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

class SeriesDetailClickListener(
    private val activity: SeriesDetailActivity,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.playDefaultEpisode(continueFromLastPosition = false)
            1 -> {
                val series = activity.series ?: return
                val playlist = activity.playlist ?: return
                val categoryId = playlist.id
                // The playlist id serves as the category part; for example, seriesId 7 in playlist
                // 3 gives "vod_series_7_3" and history id "series_7".
                val favoriteKey = "vod_series_${series.seriesId}_$categoryId"
                val historyId = "series_${series.seriesId}"
                val db = AppDatabase.getInstance(activity)
                // The job runs in the activity's lifecycleScope, so it is cancelled if the
                // activity is destroyed.
                activity.lifecycleScope.launch {
                    SaveSeriesFlowJob(activity, db, favoriteKey, historyId, series, playlist).run()
                }
            }

            2 -> SeriesDetailActivity.markSeasonWatched(activity, activity.selectedSeason, true)
            else -> {
                // A full URL is opened as is, a bare id as a YouTube video, otherwise a search
                val trailerKey = activity.pendingExtra
                // When no series is loaded the title is empty, so the search query is just "
                // trailer".
                val title = activity.series?.name.orEmpty()
                val url = if (trailerKey != null &&
                    trailerKey.startsWith("http", ignoreCase = false)
                ) {
                    trailerKey
                } else if (!trailerKey.isNullOrBlank()) {
                    "https://www.youtube.com/watch?v=$trailerKey"
                } else {
                    "https://www.youtube.com/results?search_query=" +
                        Uri.encode("$title trailer")
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // When no app can handle ACTION_VIEW for the URL, a short toast is shown instead
                // of letting the exception escape.
                try {
                    activity.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(
                        activity,
                        R.string.error_no_trailer_app,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
