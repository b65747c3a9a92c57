/*
 * Runs an episode action on the detail screen, picked by mode. Mode 0 marks the chosen episode and
 * every earlier episode of its season as watched. It updates the activity's watched keys and
 * positions, refreshes and scrolls the list, then syncs in a coroutine on the activity's lifecycle
 * scope. Every other mode toggles just this episode through toggleEpisodeWatched.
 */
package app.addon.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class DetailActionHandler(
    private val activity: AddonDetailActivity,
    private val video: MetaVideo,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {

        when (mode) {
            0 -> {
                val selected = video
                val currentActivity = activity
                // Episode falls back to number and then 0, and season falls back to the activity's
                // selectedSeason.
                val targetEpisode = selected.episode ?: selected.number ?: 0
                val targetSeason = selected.season ?: currentActivity.selectedSeason
                val episodesToMark = currentActivity.episodes
                    .filter { episode ->
                        val episodeSeason = episode.season ?: 0
                        // Episodes with no season count as season 0. So a target of season 2,
                        // episode 3 marks episodes 1 to 3 of season 2 only.
                        episodeSeason == targetSeason && (episode.episode ?: episode.number ?: 0) <= targetEpisode
                    }

                if (episodesToMark.isNotEmpty()) {
                    currentActivity.lastEpisode = targetEpisode
                    currentActivity.lastSeason = targetSeason
                    episodesToMark.forEach { episode ->
                        val number = episode.episode ?: episode.number ?: 0
                        val seasonNumber = episode.season ?: targetSeason
                        // Keys take the form season_episode, such as "2_3", and dropping the
                        // position clears resume progress for episodes now marked watched.
                        val key = "${seasonNumber}_$number"
                        currentActivity.watchedKeys.add(key)
                        currentActivity.watchedPositions.remove(key)
                    }
                    (currentActivity.episodeAdapter).notifyDataSetChanged()
                    currentActivity.scrollToEpisode(targetEpisode)

                    // With a blank contentId, the key comes from the selected video's id via
                    // stripSeriesEpisodeSuffix.
                    val contentKeyId = if (activity.contentId.isBlank()) stripSeriesEpisodeSuffix(selected.id, true) else activity.contentId
                    currentActivity.lifecycleScope.launch {
                        // Hands the suspending sync a copy of the marked list.
                        currentActivity.syncEpisodes(contentKeyId, ArrayList(episodesToMark), targetSeason, targetEpisode, selected)
                    }
                }
            }

            1 -> AddonDetailActivity.toggleEpisodeWatched(activity, video)

            2 -> AddonDetailActivity.toggleEpisodeWatched(activity, video)

            else -> AddonDetailActivity.toggleEpisodeWatched(activity, video)

        }
    }

}
