/*
 * Rebuilds the activity's per-episode watched set and progress map for one series, then refreshes
 * the episode adapter. Resume rows, locally watched episodes and Trakt cache data are read on the
 * IO dispatcher, and the collections are filled after that work returns. Keys have the form
 * "season_episode". Local watched marks come first, then local resume rows, then Trakt watched
 * keys, and Trakt playback progress only fills episodes still without an entry.
 */
package app.player

import android.content.Context
import app.tracking.TraktSyncCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.parseSeriesSeasonEpisode
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class SeriesProgressLoader(
  private val activity: AddonPlayerActivity,
  private val addonId: String,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is ignored; invoking the object just runs load.
   */
  override suspend fun invoke(scope: CoroutineScope) = load()

  private suspend fun load() {
    val db = AppDatabase.getInstance(activity)
    val resumeRows = withContext(Dispatchers.IO) {
      db.resumeDao().getAll()
    }
    // Only an id starting "series:" with a numeric third colon-separated part gives a number:
    // "series:x:42" gives 42, "series:x:abc" gives null.
    val seriesId = if (addonId.startsWith("series:")) {
      addonId.split(':').getOrNull(2)?.toIntOrNull()
    } else null
    val seriesWatched = if (seriesId != null) {
      withContext(Dispatchers.IO) {
        db.watchedEpisodeDao()
          .forSeries(seriesId)
      }
    } else emptyList()

    val profilePrefs = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
    val activeProfile = profilePrefs.getString("active_profile", "Default") ?: "Default"
    val (traktWatched, traktPlaybackList) = withContext(Dispatchers.IO) {
      TraktSyncCache.getPlaybackKeys(activity, activeProfile, addonId, activity.playbackState, activity.episodeNumber.takeIf { it > 0 }) to
        TraktSyncCache.getPlaybackItems(activity, activeProfile)
    }
    // Checked after the IO work, since the activity may have closed meanwhile; nothing is cleared
    // or notified then.
    if (activity.isFinishing || activity.isDestroyed) return

    // Unlike seriesId this keeps the third part even when it is not numeric; an empty value
    // disables the series-prefix match.
    val safeSeriesId = (if (addonId.startsWith("series:")) addonId.split(':').getOrNull(2) else null).orEmpty()
    val prefix = "$addonId:"
    val namespace = "addon_series_${addonId}:"
    val seriesPrefix = if (safeSeriesId.isNotEmpty()) "series_${safeSeriesId}_" else ""

    // A row belongs to this series when its addonId equals or extends addonId, or its contentId
    // falls in one of the series namespaces; stored season and episode take precedence over parsed
    // ones, and rows without a season of at least 0 and an episode above 0 are dropped.
    val episodeResume = resumeRows
      .filter { resume ->
        val resumeAddon = resume.addonId.orEmpty()
        val contentId = resume.contentId
        resumeAddon == addonId ||
          resumeAddon.startsWith(prefix) ||
          contentId == "addon_series_$addonId" ||
          contentId.startsWith(namespace) ||
          (seriesPrefix.isNotEmpty() && contentId.startsWith(seriesPrefix))
      }
      .mapNotNull { resume ->
        val parsed = parseSeriesSeasonEpisode(resume.addonId) ?: parseSeriesSeasonEpisode(resume.contentId)
        val season = resume.season ?: parsed?.first
        val episode = resume.episodeNum ?: parsed?.second
        if (season == null || episode == null || season < 0 || episode <= 0) return@mapNotNull null
        (season to episode) to resume
      }
      .groupBy({ it.first }, { it.second })
      // Keeps the most recently updated row; on equal timestamps the later row wins.
      .mapValues { entry -> entry.value.reduce { best, next -> if (next.updatedAtUnix < best.updatedAtUnix) best else next } }

    val watchedKeys = activity.watchedEpisodeKeys
    val progressKeys = activity.episodeProgress
    watchedKeys.clear()
    progressKeys.clear()

    seriesWatched.filter { it.watched }.forEach { watched ->
      watchedKeys.add("${watched.season}_${watched.episodeNum}")
    }

    // Integer percent: 45000 of 60000 ms gives 75, so with a threshold of 70 the episode counts as
    // watched.
    episodeResume.forEach { (key, resume) ->
      // A position and duration of exactly 1 ms also counts as watched.
      val isFinished = (resume.durationMs > 0 && (resume.positionMs * 100 / resume.durationMs) >= activity.watchedThresholdPercent) ||
        (resume.positionMs == 1L && resume.durationMs == 1L)
      if (isFinished) {
        watchedKeys.add("${key.first}_${key.second}")
      } else if (resume.positionMs > 0 && resume.durationMs > 0) {
        val seasonKey = "${key.first}_${key.second}"
        if (!watchedKeys.contains(seasonKey)) {
          // 300 of 60000 ms gives 0, clamped up to 1; an episode already marked watched gets no
          // progress entry.
          val percent = ((resume.positionMs * 100) / resume.durationMs).toInt().coerceIn(1, 99)
          progressKeys[seasonKey] = percent
        }
      }
    }

    // Merged after local progress is set, so these keys do not remove progress entries already in
    // the map.
    watchedKeys.addAll(traktWatched)

    val (targetImdb, targetTmdb) = TraktSyncCache.resolveIds(
      activity.episodeNumber.takeIf { it > 0 },
      addonId,
      activity.playbackState
    )
    traktPlaybackList
      .filter { it.type == "episode" }
      .forEach { entry ->
        val season = entry.season ?: return@forEach
        val episode = entry.episode ?: return@forEach
        if (season < 0 || episode <= 0) return@forEach
        // An entry counts only when its IMDb or TMDb id equals the non-null target id resolved
        // above.
        val matches = (targetImdb != null && entry.imdbId == targetImdb) ||
          (targetTmdb != null && entry.tmdbId == targetTmdb)
        if (!matches) return@forEach
        val key = "${season}_${episode}"
        // Local data takes precedence; Trakt progress is converted with toInt and clamped to
        // 1..99, so 0 shows as 1.
        if (!watchedKeys.contains(key) && !progressKeys.containsKey(key)) {
          progressKeys[key] = entry.progress.toInt().coerceIn(1, 99)
        }
      }

    activity.episodeAdapter.notifyDataSetChanged()
  }
}
