package app.organiser

import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import android.content.Context
import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelEditStore
import tv.mitalin.iptv.data.ChannelOrganiserEdits
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.EpgSyncHelper
import tv.mitalin.iptv.data.SyncedEpgChannel
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel

/**
 * Applies an EPG choice for one channel. Refreshes the playlist's EPG sources (adding the chosen
 * source when there is one), stores the channel's mapping in the synced EPG plan (with no choice,
 * the channel's own tvg-id), records it as a channel edit and queues an EPG refresh for the playlist.
 */
suspend fun epgAutoMatchJob(
    appContext: Context,
    channel: Channel,
    match: GuideChoice?,
) {
    // Only the application context is used, so the job does not hold on to the caller's activity.
    val context = appContext.applicationContext
    val playlistDao = AppDatabase.getInstance(context).playlistDao()
    // If the playlist no longer exists, nothing is changed, recorded or queued.
    val playlist = playlistDao.getById(channel.playlistId)
        ?: return

    val registry = EpgSourceRegistry.get(context)
    registry.updatePlaylistSources(playlist, emptyList())
    if (match != null) {
        // The chosen source is added to the playlist's current sources; distinct keeps it from
        // appearing twice when already enrolled.
        val sourceIds = (registry.getSourcesForPlaylist(playlist.id).map { it.id } + listOfNotNull(match.sourceId)).distinct()
        registry.setPlaylistSelections(
            playlistId = playlist.id,
            sourceIds = sourceIds,
            markDirty = true,
            explicit = true,
        )
    }
    // The plan is synced only after the source selections above are stored.
    registry.syncPlaylistPlan(playlist)

    val store = SyncedEpgStore.get(context)
    // With no plan for the playlist, the job stops before recording an edit or queuing a refresh.
    val plan = store.getPlan(playlist.id) ?: return
    // Keyed by streamId, so the new entry replaces this channel's old mapping; if the plan holds
    // duplicate streamIds, only the last one is kept.
    val mappings = plan.channels.associateBy { it.streamId }.toMutableMap()
    val cache = ChannelCache.getInstance(context)
    val channels = cache.getChannelsOrFetch(playlist)
    // Xtream playlists (type 1) keep each channel's stream URL with its mapping.
    val sourceUrlByStreamId = if (playlist.type == 1) {
        val dedupeHelper = EpgSyncHelper(3)
        channels.associate { cachedChannel ->
            cachedChannel.streamId to dedupeHelper.dedupeStreamUrl(cachedChannel.streamUrl)
        }
    } else {
        emptyMap()
    }
    if (match == null) {
        // No explicit choice: map the channel by its own tvg-id, or drop its mapping when it has none.
        val cachedChannel = channels.find { it.streamId == channel.streamId }
        // Fallback order is the cached tvgId, then rawTvgId, then tvgId unless it starts with
        // "tepg:". A non-null but blank cached tvgId stops the fallback and leads to removal.
        val resolvedTvgId = cachedChannel?.tvgId
            ?: channel.rawTvgId
            ?: channel.tvgId?.takeIf { !it.startsWith("tepg:") }

        // A null or blank result removes the channel's mapping instead of storing an empty tvg-id.
        if (!resolvedTvgId.isNullOrBlank()) {
            mappings[channel.streamId] = SyncedEpgChannel(
                streamId = channel.streamId,
                tvgId = resolvedTvgId,
                streamKey = sourceUrlByStreamId[channel.streamId],
            )
        } else {
            mappings.remove(channel.streamId)
        }

        store.savePlan(playlist.id, plan.copy(channels = mappings.values.toList()))
    } else {
        mappings[channel.streamId] = SyncedEpgChannel(
            streamId = channel.streamId,
            tvgId = match.tvgId,
            sourceId = match.sourceId,
            offset = match.offset,
            streamKey = sourceUrlByStreamId[channel.streamId],
        )
        store.savePlan(playlist.id, plan.copy(channels = mappings.values.toList()))
    }

    // Record the mapping as a channel edit.
    ChannelEditStore(context).mergeEdits(
        listOf(
            ChannelOrganiserEdits.Edit(
                playlistId = playlist.id,
                streamId = channel.streamId,
                streamKey = sourceUrlByStreamId[channel.streamId],
                guide = true,
                tvgId = match?.tvgId,
                sourceId = match?.sourceId,
                offset = match?.offset ?: 0,
            )
        )
    )
    AccountSyncManager.saveAccountChange(context)

    // Queue the EPG refresh as unique work for this playlist.
    val workName = "organiser_epg_${playlist.id}"
    WorkManager.getInstance(context)
        .enqueueUniqueWork(workName, ExistingWorkPolicy.APPEND_OR_REPLACE, SyncCoordinator.buildEpgRefreshRequest(context, playlist.id))
}
