/*
 * Room table of guide programmes, each tied to a channel's tvg id with start and end times.
 */
package tv.mitalin.iptv.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "epg_programmes",
    indices = [Index("channelTvgId"), Index("startUnix"), Index("endUnix")],
)
/**
 * The default id of 0 lets Room generate the key on insert.
 */
data class EpgProgrammeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val channelTvgId: String,
    val title: String,
    val description: String,
    val startUnix: Long,
    val endUnix: Long,
)
