package app.home.channels

import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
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
    suspend fun load(): List<EpgProgrammeEntity> {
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
        // The first id with programmes from 12 h before to 24 h after [timestamp] wins; the
        // group's offset moves them in time.
        for (id in ids.distinct()) {
            val programmes = dao.getTimelineWindow(id, timestamp - 12 * 3600L - offsetSeconds, timestamp + 24 * 3600L - offsetSeconds)
            if (programmes.isNotEmpty()) {
                return if (offsetSeconds == 0L) programmes
                else programmes.map { it.copy(startUnix = it.startUnix + offsetSeconds, endUnix = it.endUnix + offsetSeconds) }
            }
        }
        return emptyList()
    }
}

suspend fun loadEpgForChannel(screen: LiveTvController, channel: Channel, nowUnix: Long): List<EpgProgrammeEntity> =
    LoadEpgForChannel(screen, channel, nowUnix).load()
