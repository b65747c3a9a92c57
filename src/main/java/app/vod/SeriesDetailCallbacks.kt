/*
 * Implements the series detail screen's callbacks as one function object whose integer kind picks
 * the branch, casting the untyped argument to SeriesEpisode or Season. The branches share activity
 * state: previousSeason and pendingScrollEpisode link season focus, episode focus and the options
 * menu, while pendingWatchUpdates and watchedState supply progress and watched flags. Kinds 0 to 8
 * are explicit, and any other kind returns the episode's watched flag. The options menu branch
 * builds its label list and passes that same list, with its labels, to StreamOptionHandler.
 */
package app.vod

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.View
import app.addon.ui.StreamOptionHandler
import app.cast.MultiActionDismissListener
import app.ui.DialogHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.model.Season
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

/** Callbacks of the series detail screen; [kind] selects which one. */
class SeriesDetailCallbacks(val activity: SeriesDetailActivity, val kind: Int) : (Any?) -> Any? {
    /**
     * Each branch casts p1 with as, so an argument of the wrong type, or null, makes the cast
     * throw.
     */
    override operator fun invoke(p1: Any?): Any? {
        return when (kind) {
            // Focuses the selected season tab, or the episode's season tab.
            0 -> {
                val episode = p1 as SeriesEpisode
                // Prefers the season focused last and falls back to the episode's own season when
                // that index is negative; if neither season is found, focus is left unchanged.
                var b1 = activity.seasonAdapter.indexOfSeason(activity.previousSeason)
                if (b1 < 0) { b1 = activity.seasonAdapter.indexOfSeason(episode.season) }
                if (b1 >= 0) { activity.seasonAdapter.focusItem(b1) }
                Unit
            }
            // Progress value of the episode, 0 if none.
            1 -> {
                val episode = p1 as SeriesEpisode
                // Uses the same seriesEpisodeKey as watchedState, so both maps index episodes the
                // same way.
                activity.pendingWatchUpdates[SeriesDetailActivity.seriesEpisodeKey(episode)] ?: 0
            }
            // Season tab focused: resets the episode scroll target when the season changes and loads it.
            2 -> {
                val season = p1 as Season
                // Comparing before previousSeason is overwritten is what detects a change;
                // refocusing the same season keeps the pending episode for kind 4.
                if (season.seasonNumber != activity.previousSeason) {
                    activity.pendingScrollEpisode = -1
                }
                activity.previousSeason = season.seasonNumber
                activity.selectSeason(season.seasonNumber)
                Unit
            }
            // Loads the season without touching previousSeason or the scroll target.
            3 -> {
                val season = p1 as Season
                activity.selectSeason(season.seasonNumber)
                Unit
            }
            // On TV devices, focuses the pending episode tile (or the first one).
            4 -> {
                p1 as Season
                // A target of 0 or -1 (the reset in kind 2) falls back to episode 1; for example,
                // target 5 focuses episode 5's tile, or tile 0 if episode 5 is not in the adapter.
                val i1 = activity.pendingScrollEpisode.takeIf { it > 0 } ?: 1
                val b1 = activity.episodeAdapter.indexOfEpisode(i1)
                val i3 = if (b1 >= 0) { b1 } else { 0 }
                // as? gives null if the service is not a UiModeManager; since && binds tighter
                // than ||, the two feature checks can still enable focus on their own.
                val manager = activity.getSystemService("uimode") as? UiModeManager
                // Focus is moved only on TV-like devices.
                if (manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.getPackageManager().hasSystemFeature("android.software.leanback") ||
                    activity.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                    activity.episodeAdapter.focusItem(i3)
                }
                Unit
            }
            5 -> {
                // The season argument is only type-checked; focus goes to the play button.
                p1 as Season
                activity.buttonPlay.requestFocus()
                Unit
            }
            6 -> {
                val episode = p1 as SeriesEpisode
                activity.playEpisode(episode)
                Unit
            }
            7 -> {
                val episode = p1 as SeriesEpisode
                // Remembered so a later kind 4 call focuses this episode's tile.
                activity.pendingScrollEpisode = episode.episodeNum
                Unit
            }
            // Shows the options menu of an episode.
            8 -> {
                val episode = p1 as SeriesEpisode
                val watchedLabel = activity.getString(
                    if (activity.watchedState[SeriesDetailActivity.seriesEpisodeKey(episode)] == true) R.string.mark_unwatched else R.string.mark_watched
                )
                val playLabel = activity.getString(R.string.episode_play, episode.season, episode.episodeNum)
                // The content key links this episode to its stored recording and to the recording
                // service's active content.
                val contentKey = activity.resumeContentId(episode)
                // Playlists of type 3 offer no downloads.
                val downloadsUnavailable = activity.playlist?.type == 3
                val store = RecordingStore(activity)
                val offlineDownload = if (!downloadsUnavailable) {
                    // A stored recording counts as an offline download only while its file still
                    // exists.
                    store.findRecordingByContentId(contentKey)?.takeIf { java.io.File(it.filePath).exists() }
                } else null
                val isDownloading = !downloadsUnavailable &&
                    RecordingService.isRunning && RecordingService.activeContentId == contentKey
                val seasonEpisodes = activity.episodes.filter { it.season == episode.season }
                // An empty season is never treated as watched, and in that case no season toggle
                // is offered.
                val seasonWatched = seasonEpisodes.isNotEmpty() &&
                    seasonEpisodes.all { activity.watchedState[SeriesDetailActivity.seriesEpisodeKey(it)] == true }
                // Example: not downloading and no file gives play, from beginning, download,
                // record, watched toggle, season toggle, previous episodes, close.
                val list = arrayListOf(playLabel, "Play from beginning")
                if (!downloadsUnavailable) {
                    if (isDownloading) {
                        list.add("Stop download")
                    } else if (offlineDownload != null) {
                        list.add("Play offline download")
                        list.add("Delete offline download")
                    } else {
                        list.add("Download episode")
                        list.add("Record episode stream")
                    }
                }
                list.add(watchedLabel)
                if (seasonEpisodes.isNotEmpty()) {
                    list.add(if (seasonWatched) "Mark season as unwatched" else "Mark season as watched")
                }
                list.add("Mark previous episodes in season as watched")
                list.add(activity.getString(R.string.action_close))
                val b1 = activity.episodeAdapter.indexOfEpisode(episode.episodeNum)
                // Anchors the menu to the episode's tile when it is bound to a view holder,
                // otherwise to the whole episode list.
                val anchorView: View = (if (b1 >= 0) activity.recyclerEpisodes.findViewHolderForAdapterPosition(b1)?.itemView else null)
                    ?: activity.recyclerEpisodes
                // Sets this episode and its season as the focus targets before the menu opens.
                activity.pendingScrollEpisode = episode.episodeNum
                activity.previousSeason = episode.season
                // A null or blank title falls back to a label such as S2 E5.
                val title = episode.title?.takeUnless { it.isBlank() } ?: "S${episode.season} E${episode.episodeNum}"
                // The same list instance goes to StreamOptionHandler, and dismissal goes to
                // MultiActionDismissListener with kind 8 and this episode.
                DialogHelper.showOptionsMenu(
                    activity, title, list, 0, anchorView,
                    StreamOptionHandler(list, playLabel, activity, episode, offlineDownload, store, watchedLabel)
                ).setOnDismissListener(MultiActionDismissListener(activity, 8, episode))
                Unit
            }
            // Whether the episode is marked as watched.
            else -> {
                val episode = p1 as SeriesEpisode
                activity.watchedState[SeriesDetailActivity.seriesEpisodeKey(episode)] == true
            }
        }
    }
}
