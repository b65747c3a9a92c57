/*
 * Renames a channel, or resets it to its listed name when the new name is blank or equals that
 * name. The listed name is the name of the channel with the same streamId in the playlist's cached
 * channel list, and channel.name is the fallback. The name formatter on the activity is updated
 * first. Then an edit is merged into ChannelEditStore and an account change is saved. Visible rows
 * are refreshed last.
 */
package app.home.channels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelOrganiserEdits
import tv.mitalin.iptv.data.ChannelEditStore
import tv.mitalin.iptv.data.EpgSyncHelper
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

suspend fun channelRenameCoroutine(activity: TvHomeActivity, channel: Channel, kind: String) {
    // lastPositionMs is null when no playlist matches channel.playlistId, so channel2 is empty and
    // the base name falls back to channel.name.
    val lastPositionMs = AppDatabase.getInstance(activity).playlistDao().getById(channel.playlistId)
    val channel2 = lastPositionMs?.let {
        ChannelCache.getInstance(activity).getChannelsOrFetch(it)
    }.orEmpty()
    val findChannel = channel2.firstOrNull {
        it.streamId == channel.streamId
    }?.name ?: channel.name
    // For example, with base name "News HD", kind "" or "News HD" removes the override, while
    // "Headlines" sets it.
    val setName = kind.isBlank() || kind == findChannel
    if (setName) {
        activity.getNameFormatter().removeName(channel.playlistId, channel.streamId)
    } else {
        activity.getNameFormatter().setName(channel.playlistId, channel.streamId, kind)
    }
    // runCatching swallows any failure while storing the edit or saving the account change, so the
    // row refresh below still runs.
    runCatching {
        // This is null when the cached list is empty or has no entry for the streamId. Otherwise
        // it is the deduped stream URL; associateBy keeps the last channel for a repeated
        // streamId.
        val percentScrolled = channel2.takeUnless {
            it.isEmpty()
        }?.let { list ->
            val keyRegistry = EpgSyncHelper(3)
            list.associateBy({ it.streamId }, { keyRegistry.dedupeStreamUrl(it.streamUrl) })[channel.streamId]
        }

        ChannelEditStore(activity).mergeEdits(
            listOf(
                ChannelOrganiserEdits.Edit(
                    channel.playlistId,
                    channel.streamId,
                    percentScrolled,
                    true,
                    if (setName) findChannel else kind,
                    resetName = setName
                )
            )
        )
        AccountSyncManager.saveAccountChange(activity.applicationContext)
    }
    // The refresh is switched to the main dispatcher whatever dispatcher the caller uses.
    withContext(Dispatchers.Main) { TvHomeActivity.refreshVisibleRows(activity) }
}
