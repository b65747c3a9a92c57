package tv.mitalin.iptv.ui.vod

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import browse.BrowseItem
import app.addon.ui.BrowseRow
import app.addon.ui.NextUpEpisode
import app.addon.ui.RecencyKey
import app.addon.ui.ResumeItem
import coil.request.Disposable
import j.k
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.util.AirDateUtils
import tv.mitalin.iptv.util.DateTimeParser
import java.util.concurrent.ConcurrentHashMap

class VodBrowseActivity : k() {

    lateinit var layoutStore: tv.mitalin.iptv.addon.AddonLayoutStore
    var activeSource: Library? = null
    var playlistId: Long = 0L

    lateinit var imageBackdrop: ImageView
    lateinit var textHeader: TextView
    lateinit var container: LinearLayout
    lateinit var backdropView: ImageView
    lateinit var genreView: TextView
    lateinit var directorText: TextView
    lateinit var descriptionView: TextView
    lateinit var recyclerRows: RecyclerView

    lateinit var db: AppDatabase

    var selectedId: String? = null
    var imageRequest: Disposable? = null
    var isLoaded: Boolean = false
    var isRefreshing: Boolean = false
    var contentType: String = "movies"
    var lastResult: Any? = null
    var pendingResult: Any? = null
    val itemCache = ConcurrentHashMap<Any, Any>()

    @Volatile
    var vodStreamsById: Map<Int, Any>? = null

    @Volatile
    var seriesById: Map<Int, SeriesItem>? = null

    /** Builds the continue-watching rows from resume entries and next-up episodes. */
    suspend fun buildContinueWatchingRows(cwItems: ArrayList<ResumePlaybackEntity>): List<BrowseRow> {
        if (!layoutStore.continueWatchingEnabled) return emptyList()

        val now = System.currentTimeMillis()
        val resumeItems = mutableListOf<BrowseItem>()
        val upcomingItems = mutableListOf<NextUpEpisode>()
        val series = mutableSetOf<String>()

        for (item in cwItems) {
            // A row with both position and duration at zero is treated as a next-up placeholder
            // rather than a partial play; any nonzero value makes it a resume entry.
            val hasProgress = item.positionMs != 0L || item.durationMs != 0L

            // Every entry's series key is recorded, so the watched-episode pass below skips series
            // already shown here.
            series.add(getSeriesKey(item))
            if (!hasProgress) {
                // Derive the series id from addonId, or else from contentId
                val seriesId = item.addonId?.removePrefix("series:")?.split(":")?.getOrNull(1)
                    ?: item.contentId.removePrefix("vod_series_").substringAfter('_').substringBefore(':')
                val nextSeason = item.season ?: 1
                val nextEpisode = (item.episodeNum ?: 1)
                // For example, contentId "vod_series_5_77:2:3" yields "77". A non-numeric id gives
                // no series lookup, and the card falls back to the entry's own fields.
                val tmdbId = seriesId.toIntOrNull()
                val seriesItem = tmdbId?.let { seriesById?.get(it) }
                val nextTitle = seriesItem?.name ?: item.title
                val nextPoster = item.posterUrl ?: seriesItem?.posterUrl
                val nextBackdrop = item.backgroundUrl ?: seriesItem?.backdropUrl

                resumeItems.add(NextUpEpisode(
                    seriesId = seriesId,
                    seriesName = nextTitle,
                    posterUrl = nextPoster,
                    backdropUrl = nextBackdrop,
                    season = nextSeason,
                    episode = nextEpisode,
                    episodeTitle = item.episodeTitle,
                    releasedDate = null,
                    isNewSeason = false,
                    isUnaired = false,
                    isAired = true,
                    recencyMs = item.updatedAtUnix,
                    logoUrl = item.logoUrl,
                    rating = item.rating ?: seriesItem?.rating,
                    meta = item.meta,
                    cast = item.cast,
                    director = item.director,
                    overview = item.synopsis,
                    description = seriesItem?.plot,
                    thumbnailUrl = item.episodeThumbnailUrl,
                    contentIdOverride = "${seriesId}:${nextSeason}:${nextEpisode}"
                ))
            } else {
                val resumeItem = ResumeItem(item)
                if (resumeItem.isWatched()) {
                    // Entries that ResumeItem reports as watched are dropped, not shown as
                    // finished.
                    continue
                } else {
                    resumeItems.add(resumeItem)
                }
            }
        }

        if (layoutStore.showNextUpInCw) {
            // Only rows flagged watched count toward next-up.
            val watchedEpisodes = db.watchedEpisodeDao().getAll().filter { it.watched }
            val episodesBySeries = watchedEpisodes.groupBy { it.seriesId }

            for ((tmdbId, episodes) in episodesBySeries) {
                val seriesItem = seriesById?.get(tmdbId) ?: continue
                // Skip series already represented by a continue-watching entry, so no series gets
                // two cards.
                if (series.contains("vod_$tmdbId")) continue

                // The card's recency is the newest watch in the series, whichever episode is
                // chosen below.
                val mostRecent = episodes.maxOfOrNull { it.updatedAtUnix } ?: 0L

                // Pick the watched episode that next-up continues from
                val latest = if (layoutStore.nextUpFromFurthestEpisode) {
                    // Furthest means highest season, then highest episode; otherwise the most
                    // recently updated episode is used.
                    episodes.maxWithOrNull(compareBy<WatchedEpisodeEntity>({ it.season }, { it.episodeNum }))
                } else {
                    episodes.maxWithOrNull(compareBy<WatchedEpisodeEntity> { it.updatedAtUnix })
                }

                if (latest == null) continue

                val imdbId = "tmdb:$tmdbId"
                // Metadata is looked up under the "tmdb:" id first, then under the bare id.
                val meta = AddonMetaCache.get("series", imdbId) ?: AddonMetaCache.get("series", tmdbId.toString())

                // Next unwatched episode after the chosen one
                val allVideos = meta?.videos ?: emptyList()
                // Season 0 and episodes without a season are excluded.
                val episodeVideos = allVideos.filter { it.isEpisode && (it.season ?: 0) > 0 }
                    .sortedWith(compareBy<MetaVideo>({ it.season }, { it.episode ?: it.number }))
                if (episodeVideos.isEmpty()) continue
                val nextEp = episodeVideos.let { eps ->
                    val watchedSet = episodes.map { "${it.season}:${it.episodeNum}" }.toSet()
                    // If the chosen episode is not in the metadata, idx is -1 and the series is
                    // skipped.
                    val idx = eps.indexOfLast { ep ->
                        (ep.season ?: 0) == latest.season && (ep.episode ?: ep.number ?: 0) == latest.episodeNum
                    }
                    if (idx >= 0) {
                        // Already-watched episodes are skipped. With 1:1, 1:2 and 1:4 watched and
                        // 1:2 chosen, next-up is 1:3; with 1:4 chosen, it is 1:5.
                        eps.drop(idx + 1).firstOrNull { "${it.season}:${it.episode ?: it.number ?: 0}" !in watchedSet }
                    } else {
                        null
                    }
                }

                if (nextEp == null) continue

                val metaHasReleaseDates = episodeVideos.any { !(it.released ?: it.firstAired).isNullOrBlank() }
                val releasedStr = nextEp.released ?: nextEp.firstAired
                val isUnreleased = DateTimeParser.isUnreleased(releasedStr, now, metaHasReleaseDates)

                if (isUnreleased && !layoutStore.showUnairedNextUp) continue

                val nextSeason = nextEp.season ?: 1
                val nextEpNum = nextEp.episode ?: nextEp.number ?: 1
                // A new season means a later season's episode 1.
                val isNewSeason = nextSeason > latest.season && nextEpNum == 1
                val isAired = !isUnreleased

                // An unreleased premiere is kept only when its air date falls on the current day.
                if (isNewSeason && isUnreleased) {
                    val isSameDay = AirDateUtils.isSameDay(releasedStr, now)
                    if (!isSameDay) continue
                }

                val nextUp = NextUpEpisode(
                    seriesId = tmdbId.toString(),
                    seriesName = seriesItem.name,
                    posterUrl = seriesItem.posterUrl ?: meta?.poster,
                    backdropUrl = seriesItem.backdropUrl ?: meta?.background,
                    season = nextSeason,
                    episode = nextEpNum,
                    episodeTitle = nextEp.displayName,
                    releasedDate = releasedStr,
                    isNewSeason = isNewSeason,
                    isUnaired = isUnreleased,
                    recencyMs = mostRecent,
                    airedMs = DateTimeParser.parseToEpochMs(releasedStr),
                    logoUrl = meta?.logo,
                    rating = seriesItem.rating ?: meta?.imdbRating,
                    overview = nextEp.overview ?: nextEp.description ?: seriesItem.plot,
                    description = seriesItem.plot ?: meta?.description,
                    thumbnailUrl = nextEp.thumbnail,
                    contentIdOverride = "${tmdbId}:${nextSeason}:${nextEpNum}",
                    isAired = isAired)
                // Unreleased episodes go to the upcoming list; aired ones mix with resume entries.
                if (isUnreleased) {
                    upcomingItems.add(nextUp)
                } else {
                    resumeItems.add(nextUp)
                }
            }
        }

        val continueSorted = resumeItems.sortedWith(RecencyKey(now, 3))
        // compareBy orders null values first, so upcoming episodes with no parsable air date lead
        // the list.
        val upNextSorted = upcomingItems.sortedWith(compareBy { it.airedMs })

        val result = mutableListOf<BrowseRow>()
        // Split mode can give up to two rows. Otherwise upcoming items follow resume items in one
        // row. Empty rows are never added, so the result may be empty.
        when (layoutStore.continueWatchingSortMode) {
            "split_upcoming" -> {
                if (continueSorted.isNotEmpty()) result.add(BrowseRow("continue_watching", "Continue Watching", continueSorted))
                if (upNextSorted.isNotEmpty()) result.add(BrowseRow("up_next", "Upcoming", upNextSorted))
            }
            else -> {
                val combined = (continueSorted + upNextSorted)
                if (combined.isNotEmpty()) result.add(BrowseRow("continue_watching", "Continue Watching", combined))
            }
        }

        return result
    }

}
