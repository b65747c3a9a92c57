/*
 * Defines the Room row that stores a saved playback position. It is keyed by contentId, so each
 * content item holds at most one row.
 */
package tv.mitalin.iptv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only contentId, title, positionMs, durationMs and updatedAtUnix must be supplied. streamUrl and
 * every field after it have defaults, so a row can be built from the id, the title and the timing
 * alone.
 */
@Entity(tableName = "resume_playback")
data class ResumePlaybackEntity(
    @PrimaryKey val contentId: String,
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtUnix: Long,
    val streamUrl: String = "",
    val posterUrl: String? = null,
    val backgroundUrl: String? = null,
    val rating: String? = null,
    val meta: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val synopsis: String? = null,
    val logoUrl: String? = null,
    val season: Int? = null,
    val episodeNum: Int? = null,
    val episodeThumbnailUrl: String? = null,
    val contentType: String? = null,
    val addonType: String? = null,
    val addonId: String? = null,
    val episodeTitle: String? = null
)
