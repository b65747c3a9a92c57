package app.home.channels

import tv.mitalin.iptv.data.EpgRepository
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel

/**
 * Loads EPG for a channel by the synced plan key, then tvgId, then rawTvgId,
 * applying the EPG offset of the channel's group.
 */
class LoadEpgForChannel(
    val viewModel: LiveTvController,
    val channel: Channel,
    val timestamp: Long,
) {
    suspend fun load(): Any? {
        val plan = SyncedEpgStore.get(viewModel.activity)
        val playlistId = channel.playlistId
        val ids =
            listOfNotNull(
                plan.getPlan(playlistId)?.key(playlistId, channel.streamId, channel.tvgId ?: channel.rawTvgId),
                channel.tvgId,
                channel.rawTvgId,
            )
        val settings = GroupSettingsStore(viewModel.activity)
        // Converts the offset from minutes to seconds, so -90 becomes -5400.
        val offsetSeconds = settings.getSettings(channel.categoryId, channel.playlistId).epgOffsetMinutes.toLong() * 60
        val dao = AppDatabase.getInstance(viewModel.activity).epgDao()
        return EpgRepository.loadProgrammes(dao, ids, timestamp, offsetSeconds)
    }
}
