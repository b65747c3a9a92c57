/*
 * Browse item for the next episode of a series; it is not playable itself, and its image and badge
 * text come from the episode fields. The backdrop prefers the episode thumbnail, then the
 * background, then the poster. getBadgeText picks one label in order: an air-date description when
 * not yet aired, "New Season", "New Episode" within seven days after a parsed past release,
 * otherwise "Next Up".
 */
package app.addon.ui

import java.time.ZoneId
import tv.mitalin.iptv.util.AirDateUtils
import tv.mitalin.iptv.util.DateTimeParser

/**
 * isUpcoming defaults to the opposite of hasAired but can be set on its own.
 */
data class NextUpEpisode(val seriesId: String, val seriesType: String = "series", val name: String, override val posterUrl: String?, val backgroundUrl: String?, val season: Int, val episode: Int, val episodeTitle: String?, val released: String?, val isNewSeason: Boolean, val hasAired: Boolean, val lastWatchedUnix: Long, val releaseEpochMs: Long? = null, val logoUrl: String?, val rating: String?, val meta: String? = null, val cast: String? = null, val director: String? = null, val synopsis: String?, val seriesSynopsis: String?, val episodeThumbnailUrl: String?, val episodeId: String?, val runtime: String? = null, val isUpcoming: Boolean = !hasAired) : BrowseItem() {
    override val title: String
        get() = name
    override val backdropUrl: String?
        get() = episodeThumbnailUrl ?: backgroundUrl ?: posterUrl
    override val isPlayable: Boolean
        get() = false

    fun getBadgeText(): String {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        // Not yet aired: describe the air date
        if (!hasAired) {
            return AirDateUtils.describeAirDate(released.orEmpty(), now, zone)
        }
        // New season
        if (isNewSeason) return "New Season"
        // Aired recently (within 7 days) with a known release date
        val millis = DateTimeParser.toEpochMillis(released, zone)
        // Example: a release two days ago gives now - millis of 172,800,000 ms, under the
        // 604,800,000 ms window, so "New Episode"; a future or unparsable date falls through to
        // "Next Up".
        if (millis != null && millis <= now && now - millis <= 7 * 24 * 60 * 60 * 1000L) return "New Episode"
        return "Next Up"
    }

    fun getEpisodeCode(): String {
        // Example: season 2, episode 5 gives "S2 E5".
        return "S$season E$episode"
    }

    override fun toString(): String {
        return "NextUp(seriesId=$seriesId, seriesType=$seriesType, name=$name, posterUrl=$posterUrl, " +
            "backgroundUrl=$backgroundUrl, season=$season, episode=$episode, episodeTitle=$episodeTitle, " +
            "released=$released, isNewSeason=$isNewSeason, hasAired=$hasAired, lastWatchedUnix=$lastWatchedUnix, " +
            "releaseEpochMs=$releaseEpochMs, logoUrl=$logoUrl, rating=$rating, meta=$meta, cast=$cast, " +
            "director=$director, synopsis=$synopsis, seriesSynopsis=$seriesSynopsis, " +
            "episodeThumbnailUrl=$episodeThumbnailUrl, episodeId=$episodeId, runtime=$runtime, isUpcoming=$isUpcoming)"
    }
}
