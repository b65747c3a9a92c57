/*
 * Works out, for a series detail screen, which episodes are watched or partly watched and which
 * episode the play button should target, then pushes the result into the activity's maps, buttons,
 * season list and focus. It reads the active profile id, loads resume rows, synced watched keys
 * and synced paused entries off the main thread, and stops if the activity is closing. The rows
 * are filtered to this content and reduced to the newest per season and episode, which rebuilds
 * watchedKeys and watchedPositions. The hero video is then chosen through an ordered cascade.
 * Finally it auto-selects the season once, applies any pending play focus and prefetches streams
 * for the chosen episode.
 */
package app.addon.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.addon.parseSeriesSeasonEpisode
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class AddonNextUpLoader(
    private val activity: AddonDetailActivity,
    private val videos: List<MetaVideo>
) {

    /**
     * Everything after the withContext block runs back on the caller's dispatcher, where it
     * changes activity fields, adapters and views.
     */
    suspend operator fun invoke() {

        val profileId = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
            .getString("active_profile", "Default")
            ?: "Default"
        val cw = withContext(Dispatchers.IO) {
            // Resume rows, the synced watched keys ("season_episode") and the synced paused
            // episodes of this show.
            loadDetail(activity, profileId)
        }
        // The load can outlive the screen, so nothing is touched once the activity is finishing or
        // destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        val (allResume, watch, trakt) = cw
        // A row belongs to this show if its addonId is the content id or starts with it plus a
        // colon, or its contentId is the "addon_series_" form of it, with or without a colon
        // suffix; for content id "tt1", "tt1:2:5" matches but "tt10" does not.
        val resume = allResume.filter {
            val addonId = it.addonId.orEmpty()
            addonId == activity.contentId || addonId.startsWith("${activity.contentId}:") ||
                it.contentId == "addon_series_${activity.contentId}" ||
                it.contentId.startsWith("addon_series_${activity.contentId}:")
        }

        // Build season->episode progress map from resume entries, keep the latest per episode.
        val bestBySeasonEpisode = mutableMapOf<Pair<Int, Int>, ResumePlaybackEntity>()
        for (entry in resume) {
            // The explicit season and episodeNum fields win, and only a missing one is filled from
            // the id parsed from addonId, or from contentId if that fails.
            val parsed = parseSeriesSeasonEpisode(entry.addonId)
                ?: parseSeriesSeasonEpisode(entry.contentId)
            val season = entry.season ?: parsed?.first
            val episode = entry.episodeNum ?: parsed?.second
            // Rows without a positive season and episode are skipped, so a season 0 row never
            // reaches the maps or the next-up pick.
            if (season == null || episode == null || season <= 0 || episode <= 0) continue
            val key = Pair(season, episode)
            val existing = bestBySeasonEpisode[key]
            // The >= means that on equal timestamps the row later in the list replaces the earlier
            // one.
            if (existing == null || entry.updatedAtUnix >= existing.updatedAtUnix) {
                bestBySeasonEpisode[key] = entry
            }
        }

        // Track completed and in-progress episodes
        activity.watchedKeys.clear()
        activity.watchedPositions.clear()
        for ((key, entry) in bestBySeasonEpisode) {
            val k = "${key.first}_${key.second}"
            // Completion is tested first, so a row at 92% or more never gets a percentage.
            if (isCompleted(entry)) {
                activity.watchedKeys.add(k)
                // Completed episodes are tracked via watchedKeys only (no watchedPositions).
            } else if (isInProgress(entry) && entry.durationMs > 0) {
                // The product is done in Long before dividing: 30000 of 120000 ms gives 25, and
                // 500 of 120000 gives 0, raised to 1 so a started episode still shows a bar.
                val pct = ((entry.positionMs * 100) / entry.durationMs).toInt().coerceIn(1, 99)
                activity.watchedPositions[k] = pct
            }
        }

        // Merge completed flags
        activity.watchedKeys.addAll(watch)

        // Merge paused-playback entries into the in-memory indicator maps
        val pendingTrakt = trakt.filter { "${it.season}_${it.episode}" !in activity.watchedKeys }
        // Null season or episode falls back to 0, giving key "0_0". A synced percentage replaces
        // the local one only when paused strictly after the local row's update time, and it is
        // clamped to 1..99.
        for (item in pendingTrakt) {
            val season = item.season ?: 0
            val episode = item.episode ?: 0
            val localResume = bestBySeasonEpisode[Pair(season, episode)]
            if (localResume == null || item.pausedAtUnix > localResume.updatedAtUnix) {
                activity.watchedPositions["${season}_${episode}"] =
                    item.progress.toInt().coerceIn(1, 99)
            }
        }
        // Both maps are fully rebuilt above before the list redraws, in place, so a focused card
        // keeps the focus.
        activity.episodeAdapter.notifyItemRangeChanged(0, activity.episodeAdapter.itemCount)

        // Pick Next Up.
        val entryCandidates = bestBySeasonEpisode.filter { (_, entry) ->
            isCompleted(entry) ||
                isInProgress(entry) ||
                (entry.positionMs == 0L && entry.durationMs == 0L)
        }
        // In furthest mode the pick is ordered by season, then episode, then recency, so S2E1
        // beats a newer S1E9; otherwise it is simply the most recently updated row.
        val candidate = if (activity.addonLayout.nextUpFromFurthestEpisode) {
            entryCandidates.maxWithOrNull(
                compareBy<Map.Entry<Pair<Int, Int>, ResumePlaybackEntity>> {
                    val s = it.key.first
                    if (s <= 0) activity.seasons.size + 1 else s
                }
                    .thenBy { it.key.second }
                    .thenBy { it.value.updatedAtUnix }
            )
        } else {
            entryCandidates.maxByOrNull { it.value.updatedAtUnix }
        }
        // An in-progress row at least as recent as the first pick overrides it, so a half-watched
        // episode wins over a later finished one.
        val inProgressCandidate = entryCandidates
            .filter { isInProgress(it.value) && it.value.updatedAtUnix >= (candidate?.value?.updatedAtUnix ?: 0L) }
            .maxByOrNull { it.value.updatedAtUnix }
        val nextUpCandidate = inProgressCandidate ?: candidate

        // The season and episode from the intent apply only before the first auto-select, so a
        // later reload does not jump back to them.
        val targetSeason = if (activity.seasonAutoSelected) {
            null
        } else {
            activity.intent.getIntExtra("extra_target_season", -1).takeIf { it > 0 }
        }
        val targetEpisode = if (activity.seasonAutoSelected) {
            null
        } else {
            activity.intent.getIntExtra("extra_target_episode", -1).takeIf { it > 0 }
        }

        // Update watched state button
        activity.watched = videos.isNotEmpty() && videos.all { it.episodeKey() in activity.watchedKeys }
        activity.updateWatchedButton()

        // The newest synced paused entry is used only if it was paused strictly after the chosen
        // local row was updated.
        val latestTrakt = pendingTrakt.maxByOrNull { it.pausedAtUnix }
            ?.takeIf { t ->
                nextUpCandidate == null || t.pausedAtUnix > nextUpCandidate.value.updatedAtUnix
            }
        val lastResume = nextUpCandidate
        val lastResumeKey = lastResume?.key
        val lastResumeEntry = lastResume?.value

        // Determine the hero play video: prefer target/paused/in-progress, then the next unwatched one
        activity.currentVideo = when {
            // Branches are tried in order: all watched, explicit target, newer synced pause, local
            // resume row, any watched key, then the first video.
            activity.watched ->
                videos.firstOrNull().also { activity.episodeResumeAvailable = false }

            targetSeason != null && targetEpisode != null -> {
                val target = videos.firstOrNull {
                    it.season == targetSeason && (it.episode ?: it.number ?: 0) == targetEpisode
                }
                if (target != null) {
                    // Resume is offered only for a target that is not completed and has a stored
                    // percentage above zero.
                    activity.episodeResumeAvailable = target.episodeKey() !in activity.watchedKeys &&
                        (activity.watchedPositions[target.episodeKey()] ?: 0) > 0
                    target
                } else {
                    // An intent target that matches no video keeps the previous currentVideo.
                    activity.currentVideo
                }
            }

            latestTrakt != null -> {
                val traktIdx = videos.indexOfFirst {
                    (it.season ?: 0) == latestTrakt.season &&
                        (it.episode ?: it.number ?: 0) == latestTrakt.episode
                }
                val traktVideo = videos.getOrNull(traktIdx)
                // If the paused episode is not in the list, the first unwatched video is used, or
                // the first video, with no resume.
                if (traktVideo != null) {
                    activity.episodeResumeAvailable = true
                    traktVideo
                } else {
                    (videos.firstOrNull { it.episodeKey() !in activity.watchedKeys }
                        ?: videos.firstOrNull()).also { activity.episodeResumeAvailable = false }
                }
            }

            lastResumeKey != null -> {
                val (season, episodeNum) = lastResumeKey
                val index = videos.indexOfFirst {
                    (it.season ?: 0) == season && (it.episode ?: it.number ?: 0) == episodeNum
                }
                val lastVideo = videos.getOrNull(index)
                when {
                    // lastResumeEntry is non-null here because it comes from the same pick as
                    // lastResumeKey.
                    isInProgress(lastResumeEntry!!) && lastVideo != null ->
                        lastVideo.also { activity.episodeResumeAvailable = true }

                    // A row with zero position and zero duration selects its episode without
                    // offering resume.
                    lastResumeEntry!!.positionMs == 0L && lastResumeEntry!!.durationMs == 0L && lastVideo != null ->
                        lastVideo.also { activity.episodeResumeAvailable = false }

                    // After a completed episode at index 3, furthest mode skips watched videos and
                    // may land on index 5; the other mode takes index 4 as it is.
                    isCompleted(lastResumeEntry!!) && index >= 0 -> {
                        val nextUp = videos.drop(index + 1).let { remainder ->
                            if (activity.addonLayout.nextUpFromFurthestEpisode) {
                                remainder.firstOrNull { it.episodeKey() !in activity.watchedKeys }
                            } else {
                                remainder.firstOrNull()
                            }
                        }
                        (nextUp ?: lastVideo ?: videos.firstOrNull()).also { activity.episodeResumeAvailable = false }
                    }

                    else ->
                        (lastVideo ?: videos.firstOrNull()).also {
                            // Reached for rows in neither state, or when the episode is not in the
                            // list, so resume stays off unless both hold.
                            activity.episodeResumeAvailable = isInProgress(lastResumeEntry!!) && lastVideo != null
                        }
                }
            }

            activity.watchedKeys.isNotEmpty() -> {
                // Search starts after the last watched video in list order, then falls back to the
                // first unwatched one anywhere, then to the first video.
                val lastWatchedIndex = videos.indexOfLast {
                    it.episodeKey() in activity.watchedKeys
                }
                ((if (lastWatchedIndex >= 0) {
                    videos.drop(lastWatchedIndex + 1).firstOrNull { it.episodeKey() !in activity.watchedKeys }
                } else null) ?: videos.firstOrNull { it.episodeKey() !in activity.watchedKeys }
                    ?: videos.firstOrNull()).also { activity.episodeResumeAvailable = false }
            }

            else ->
                videos.firstOrNull().also { activity.episodeResumeAvailable = false }
        }
        // The play button is refreshed only after currentVideo and episodeResumeAvailable are both
        // set.
        activity.updatePlayButton()

        // Auto-select season/episode via adapters
        val autoSeason = activity.currentVideo?.season ?: activity.seasons.firstOrNull() ?: 1
        val autoEpisode = activity.currentVideo?.episode ?: activity.currentVideo?.number ?: 1

        // lastEpisode is overwritten only before the first auto-select or while it is not yet
        // positive.
        if (!activity.seasonAutoSelected || activity.lastEpisode <= 0) {
            activity.lastEpisode = autoEpisode
        }

        // Auto-select the season only once.
        if (!activity.seasonAutoSelected && autoSeason in activity.seasons) {
            // Setting the flag first means a later call will not override the season the user
            // chose.
            activity.seasonAutoSelected = true
            activity.selectedSeason = autoSeason
            activity.seasonAdapter.setSelectedSeason(autoSeason)
            val sIdx = activity.seasonAdapter.indexOfSeason(autoSeason).coerceAtLeast(0)
            activity.scrollToIndex(activity.recyclerSeasons, sIdx)
            activity.showSeasonEpisodes(activity.selectedSeason, autoEpisode)
        }

        // Apply pending play focus now that progress data is loaded.
        if (activity.playFocusHandled) {
            // Progress counts as fresh only if some candidate row was updated at or after the
            // recorded load time; then the next-up video takes priority over the remembered season
            // and episode, and otherwise the order is reversed.
            val hasCwData = activity.lastLoadTime > 0 && entryCandidates.any { it.value.updatedAtUnix >= activity.lastLoadTime }
            val focusSeason = when {
                hasCwData -> activity.currentVideo?.season ?: activity.lastSeason.takeIf { it > 0 } ?: activity.selectedSeason
                else -> activity.lastSeason.takeIf { it > 0 } ?: activity.currentVideo?.season ?: activity.selectedSeason
            }
            // A season missing from the season list leaves selection and focus unchanged.
            if (focusSeason in activity.seasons) {
                // Update tracked season.
                activity.selectedSeason = focusSeason
                activity.lastSeason = focusSeason
                activity.seasonAdapter.setSelectedSeason(focusSeason)
                val sIdx = activity.seasonAdapter.indexOfSeason(focusSeason).coerceAtLeast(0)
                activity.scrollToIndex(activity.recyclerSeasons, sIdx)
                // Prefer the next-up episode when progress data is newer than the load time.
                val focusEpisode = when {
                    hasCwData -> activity.currentVideo?.episode ?: activity.currentVideo?.number ?: activity.lastEpisode.takeIf { it > 0 } ?: 1
                    else -> activity.lastEpisode.takeIf { it > 0 } ?: activity.currentVideo?.episode ?: activity.currentVideo?.number ?: 1
                }
                activity.lastEpisode = focusEpisode
                activity.showSeasonEpisodes(activity.selectedSeason, focusEpisode)
                val eIdx = activity.episodeAdapter.indexOfEpisode(focusEpisode).coerceAtLeast(0)
                // Focus is handed to DetailFocusRunnable through post, so it runs after the
                // current work on the episode list.
                activity.recyclerEpisodes.post(DetailFocusRunnable(activity, eIdx, 1))
            }
            // Both values are reset so a pending focus is applied only once.
            activity.playFocusHandled = false
            activity.lastLoadTime = 0L
        }
        // Streams are prefetched only for an episode that has aired and has a non-blank id.
        activity.currentVideo?.takeIf { !activity.isNotYetAired(it) }?.id?.takeIf { it.isNotBlank() }?.let { mediaId ->
            activity.prefetchStreams("series", mediaId)
        }
    }

    companion object {
        /**
         * Without a known duration, any positive position counts as in progress. Otherwise the
         * cut-off is 92%: 110000 of 120000 ms gives 91 and is in progress, 111000 gives 92 and is
         * not.
         */
        private fun isInProgress(entry: ResumePlaybackEntity): Boolean {
            if (entry.durationMs <= 0) return entry.positionMs > 0L
            if (entry.positionMs == 1L && entry.durationMs == 1L) return false
            if (entry.positionMs <= 0L) return false
            val pct = (entry.positionMs * 100) / entry.durationMs
            return pct < 92
        }

        /**
         * Without a known duration nothing is completed, and a row with position and duration both
         * 1 is always completed, the mirror of isInProgress.
         */
        private fun isCompleted(entry: ResumePlaybackEntity): Boolean {
            if (entry.durationMs <= 0) return false
            if (entry.positionMs == 1L && entry.durationMs == 1L) return true
            val pct = (entry.positionMs * 100) / entry.durationMs
            return pct >= 92
        }

        // Key of a video in the "season_episode" form used by the watched maps.
        private fun MetaVideo.episodeKey(): String = "${season ?: 0}_${episode ?: number ?: 0}"
    }

}
