package app.search

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelEditStore
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelOrganiserEdits.Edit
import tv.mitalin.iptv.data.EpgSyncHelper
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

/**
 * Applies a manual display-name edit for a channel: a blank query or one equal to the
 * provider name clears the override, anything else sets it. The edit is then recorded
 * and synced, and the UI is updated on the main thread.
 */
internal class ChannelEditCoroutine(
    private val activity: SearchActivity,
    private val channel: Channel,
    private val query: String,
    private val store: ChannelNameStore,
) {
    suspend fun run() {
        val playlist = AppDatabase.getInstance(activity).playlistDao().getById(channel.playlistId)
        val channels = if (playlist == null) emptyList()
        else ChannelCache.getInstance(activity).getChannels(playlist)
        // The provider name comes from the cached playlist channels. It falls back to the
        // channel's own name when the playlist is gone or the stream is not found.
        val rawName = channels.firstOrNull { it.streamId == channel.streamId }?.name ?: channel.name

        // Typing the provider name back counts as a reset, so an override equal to the original
        // name is never stored.
        val isReset = query.isBlank() || query == rawName
        val newName = if (isReset) {
            store.removeName(channel.playlistId, channel.streamId)
            rawName
        } else {
            store.setName(channel.playlistId, channel.streamId, query)
            query
        }

        // Recording and syncing the edit is best effort.
        runCatching {
            // With no cached channels, the edit is recorded without a stream URL.
            val streamUrl = if (channels.isEmpty()) null
            else {
                val urlMapper = EpgSyncHelper(3)
                // Only this channel's streamId entry is read. If streamIds repeat, the last
                // channel in the list wins.
                channels.associate { it.streamId to urlMapper.dedupeStreamUrl(it.streamUrl) }[channel.streamId]
            }
            ChannelEditStore(activity).mergeEdits(listOf(
                Edit(
                    channel.playlistId,
                    channel.streamId,
                    streamUrl,
                    true,
                    newName,
                    resetName = isReset,
                ),
            ))
            AccountSyncManager.saveAccountChange(activity.applicationContext)
        }

        // The UI still updates if recording or syncing failed, because runCatching swallows those
        // errors.
        withContext(Dispatchers.Main) {
            // The results are built again, so the renamed channel shows its new name.
            if (!activity.isFinishing && !activity.isDestroyed) activity.searchAction?.invoke(false)
        }
    }

}
