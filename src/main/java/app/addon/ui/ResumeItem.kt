/*
 * Wraps a stored resume-playback record as a browse item, working out its title, images, episode
 * tag, progress label and watched flag from the record's fields on every read. Equality and
 * hashing go to the wrapped record, so two items are equal exactly when their records are.
 */
package app.addon.ui

import tv.mitalin.iptv.data.db.ResumePlaybackEntity

class ResumeItem(
    val entity: ResumePlaybackEntity
) : BrowseItem() {
    override val title: String get() = entity.title
    override val posterUrl: String? get() = entity.posterUrl
    /**
     * The backdrop falls back to the poster when no background URL is stored.
     */
    override val imageUrl: String? get() = entity.backgroundUrl ?: entity.posterUrl

    val episodeLabel: String?
        get() {
            // Both season and episode must be known, and a season of zero or below gives no label;
            // season 2, episode 5 gives "S2 E5".
            if (entity.season == null || entity.episodeNum == null) return null
            if (entity.season <= 0) return null
            return "S${entity.season} E${entity.episodeNum}"
        }

    /** Remaining-time label; without a known duration, shows episode context instead. */
    val progressLabel: String?
        get() {
            // A non-positive duration means there is no progress to show. Only a record with
            // season and episode above zero and position zero gets a label: "New season" for
            // episode 1 of season 2 or later, otherwise "Next Up". For example, season 1, episode
            // 1 gives "Next Up".
            if (entity.durationMs <= 0) {
                // No real progress data — show episode context from resume metadata
                val season = entity.season ?: 0
                val ep = entity.episodeNum ?: 0
                return if (season > 0 && ep > 0 && entity.positionMs == 0L) {
                    if (season > 1 && ep == 1) "New season"
                    else "Next Up"
                } else null
            }
            val isProviderSession = entity.durationMs == 100000L
            if (isProviderSession && entity.streamUrl.isBlank()) {
                // The duration here is exactly 100000, so the percentage equals position divided
                // by 1000, clamped to 1..99: 42000 shows "42%" and 0 shows "1%".
                val pct = (entity.positionMs * 100L / entity.durationMs).toInt().coerceIn(1, 99)
                return "$pct%"
            }
            val remMs = entity.durationMs - entity.positionMs
            // A negative remainder is clamped to zero, and adding 59999 before the integer
            // division rounds up, so 61000 ms left becomes 2 minutes.
            val remSec = (if (remMs >= 0) remMs else 0L) + 59999 // round up to nearest minute
            val remMin = (remSec / 60000).toInt()
            val h = remMin / 60
            val m = remMin % 60
            // 90 minutes gives "1h 30m left" and 120 gives "2h left"; zero remaining rounds to 0
            // minutes and falls through to "1m left".
            return if (h > 0 && m > 0) "${h}h ${m}m left"
            else if (h > 0) "${h}h left"
            else if (remMin > 0) "${m}m left"
            else "1m left"
        }
    /**
     * The percentage is truncated, so 920 of 1000 ms counts as watched and 919 does not.
     */
    override val isWatched: Boolean get() = entity.durationMs > 0 &&
        entity.positionMs * 100L / entity.durationMs >= 92L

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResumeItem) return false
        return entity == other.entity
    }

    override fun hashCode(): Int = entity.hashCode()

    override fun toString(): String = "Resume(entity=$entity)"
}
