package app.organiser

import android.content.Context
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase

/**
 * Matches the channels of group [groupId] in playlist [playlistId] against the guide channels of
 * the playlist's EPG sources and stores each match (see [epgAutoMatchJob]). Channels whose guide
 * id is already found in a source keep it. The result is (matched, channels in the group).
 */
internal suspend fun autoMatchEpgJob(playlistId: Long, context: Context, groupId: String): Result<Pair<Int, Int>> = runCatching {
    val app = context.applicationContext
    val playlist = AppDatabase.getInstance(app).playlistDao().getById(playlistId)
        ?: throw IllegalStateException("This playlist is no longer available.")
    val channels = ChannelCache.getInstance(app).getChannelsOrFetch(playlist).filter { it.categoryId == groupId }
    val registry = EpgSourceRegistry.get(app)
    registry.updatePlaylistSources(playlist, emptyList())
    val sources = registry.getSourcesForPlaylist(playlistId)
    if (sources.isEmpty()) throw IllegalStateException("No EPG sources configured. Add an EPG source in Settings > EPG first.")
    val userAgent = PlaylistSettingsStore(app).getSettings(playlistId).userAgent
    val loader = EpgSourceLoader(app)
    val loaded = sources.mapNotNull { source ->
        runCatching { loader.loadFromSource(source, userAgent) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { source to it }
    }
    if (loaded.isEmpty()) throw IllegalStateException("Could not read EPG sources. Refresh EPG in Settings first.")
    val existing = SyncedEpgStore.get(app).getPlan(playlistId)?.channels.orEmpty().associateBy { it.streamId }
    val names = ChannelNameStore(app)
    val matched = EpgAssignDialogs.matchChannelsToEpg(channels, { names.getName(playlistId, it.streamId, it.name) }, loaded) {
        existing[it.streamId]?.tvgId
    }
    for ((streamId, candidate) in matched) {
        val channel = channels.first { it.streamId == streamId }
        epgAutoMatchJob(app, channel, GuideChoice(candidate.entry.tvgId, candidate.source.id, 0))
    }
    matched.size to channels.size
}
