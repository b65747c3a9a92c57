package tv.mitalin.iptv.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Channels the user has tuned to (most-recent first when ordered by [lastWatchedUnix]).
 *
 * Keyed on [uniqueId] rather than `(playlistId, streamId)`. The extra columns carry what is
 * needed to show and play the channel again.
 */
@Entity(tableName = "channel_history", indices = [Index("playlistId")])
data class ChannelHistoryEntity(
    @PrimaryKey val uniqueId: String,
    val playlistId: Long,
    val streamId: Int,
    val name: String,
    val logoUrl: String?,
    val categoryId: String,
    val tvgId: String? = null,
    val tvArchive: Int = 0,
    val tvArchiveDuration: Int = 0,
    val streamUrl: String = "",
    val lastWatchedUnix: Long,
)
