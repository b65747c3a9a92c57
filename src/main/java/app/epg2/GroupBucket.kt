package app.epg2

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

/** One playlist's visible categories and channels, gathered before the guide sections are built. */
data class GroupBucket(
    val entity: PlaylistEntity,
    val categories: List<Category>,
    val channels: List<Channel>,
)
