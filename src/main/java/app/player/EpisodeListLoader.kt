/*
 * Fetches a series' metadata and turns it into the activity's season and episode panel state.
 * load() sorts the episodes and writes them and the season list onto the activity, picks a
 * selected season, then asks the activity to show it. When the metadata is missing, the activity
 * is finishing or no episodes remain, it calls onEpisodesUnavailable instead and leaves the season
 * state untouched.
 */
package app.player

import android.widget.Toast
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class EpisodeListLoader(
    private val activity: AddonPlayerActivity,
    private val seriesId: String,
) {
    suspend fun load() {
        val detail = activity.loadMeta("series", seriesId)
        if (activity.isFinishing || detail == null) {
            AddonPlayerActivity.onEpisodesUnavailable(activity)
            return
        }

        // Sorted by season, then episode; compareBy places a null season or episode before any
        // number.
        val episodes = detail.videos.orEmpty()
            .filter { it.isEpisode }
            .let { list ->
                list.sortedWith(
                    compareBy<MetaVideo>(
                        { it.season },
                        { it.episode },
                    )
                )
            }
        activity.episodes = episodes

        if (episodes.isEmpty()) {
            DiagnosticLog.log(
                "playback",
                30,
                "no-streams where=episodes-panel reason=episodes-empty",
                "playback",
            )
            Toast.makeText(activity, "No episodes found", Toast.LENGTH_SHORT).show()
            AddonPlayerActivity.onEpisodesUnavailable(activity)
            return
        }

        // A null season counts as 0, so such episodes group under season 0.
        val seasons = episodes.map { it.season ?: 0 }
        activity.seasons = AddonPlayerActivity.distinctSeasons(seasons)
        // A requested season is used only when it is non-negative and present; for example, a
        // request for 3 with seasons [1, 2] falls back to the first listed season.
        val newSelSeason = if (activity.requestedSeason >= 0 && activity.seasons.contains(activity.requestedSeason)) {
            activity.requestedSeason
        } else {
            activity.seasons.first()
        }
        activity.selectedSeason = newSelSeason
        activity.seasonAdapter.values = activity.seasons
        activity.seasonAdapter.selection = newSelSeason
        activity.seasonAdapter.notifyDataSetChanged()
        activity.recyclerSeasons.scrollToPosition(
            activity.seasons.indexOf(activity.selectedSeason).coerceAtLeast(0)
        )
        activity.showSeason(activity.selectedSeason)
        activity.refreshEpisodesPanel()
    }
}
