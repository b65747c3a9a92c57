/*
 * Builds a four-line text about a channel and shows it in the menu's info dialog. The category
 * name is looked up off the main thread, and the other values come from string resources and the
 * channel's own fields.
 */
package app.epg2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Channel

internal suspend fun ChannelMenu.loadChannelInfo(channel: Channel, title: String?) {
    // If the cache returns no categories for the playlist, or none of them matches the channel's
    // categoryId, the raw categoryId is used as the name.
    val categoryName: String = withContext(Dispatchers.IO) {
        CatalogueCache(activity)
            .getCategories(channel.playlistId)
            ?.firstOrNull { category -> category.categoryId == channel.categoryId }
            ?.categoryName
            ?: channel.categoryId
    }
    // The looked-up name is only a default here. GroupSettingsStore may replace it with a display
    // name set for the group.
    val formattedCategoryName = GroupSettingsStore(activity).getDisplayName(channel.playlistId, channel.categoryId, categoryName)

    val categoryLabel = activity.getString(R.string.channel_info_group)
    val epgIdLabel = activity.getString(R.string.channel_info_epg_id)
    // Only the value 1 counts as yes. Zero, negative and any other value show no.
    val tvArchiveValue = if (channel.tvArchive == 1) {
        activity.getString(R.string.channel_info_yes)
    } else {
        activity.getString(R.string.channel_info_no)
    }

    val streamLabel = activity.getString(R.string.channel_info_stream_id)
    val streamId = channel.streamId
    // Produces lines such as "Group: News", "EPG ID: " with a blank value when tvgId is null, then
    // the archive line and the stream id line, each as label, colon and value.
    val info = StringBuilder()
        .append(categoryLabel)
        .append(": ")
        .append(formattedCategoryName)
        .append("\n")
        .append(epgIdLabel)
        .append(": ")
        .append(channel.tvgId.orEmpty())
        .append("\n")
        .append(activity.getString(R.string.channel_info_archive))
        .append(": ")
        .append(tvArchiveValue)
        .append("\n")
        .append(streamLabel)
        .append(": ")
        .append(streamId)
        .toString()

    // A null title becomes an empty string, so the dialog always gets a non-null title.
    showInfoDialog(info, title.orEmpty())
}
