/*
 * Writes the organiser's pending overrides for one playlist into the app's stores, then rebuilds
 * and saves the profile payload for account sync. The single save call walks a fixed order:
 * favourites, channel and group visibility, names, group settings, group order, guide mappings,
 * the edit log and the account payload. Only the favourites step runs inside a database
 * transaction, so a later throw leaves earlier writes saved.
 */
package app.organiser

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelEditStore
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelOrganiserEdits
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.EpgSyncHelper
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.SyncedEpgChannel
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase

internal class SaveOrganiserEdits(
    private val overrides: PlaylistOverrides,
    private val database: AppDatabase,
    private val channelStateStore: ChannelStateStore,
    private val snapshot: PlaylistSnapshot,
    private val settingsStore: PlaylistSettingsStore,
    private val registry: EpgSourceRegistry,
    private val planStore: SyncedEpgStore,
    private val repository: PlaylistRepository,
    private val nameStore: ChannelNameStore,
    private val groupSettingsStore: GroupSettingsStore,
    private val groupOrderStore: GroupOrderStore,
) {
    suspend fun save() {
        val app = repository.context
        val session = snapshot.playlist
        val playlistId = session.id
        val visibilityOverrides = overrides.channelVisibility
        val groupVisibility = overrides.categoryVisibility
        val channelNameOverrides = overrides.channelNames
        val removed = overrides.removedStreams
        val hiddenGroupIds = overrides.hiddenCategories
        var userOrder = overrides.order

        // Read before the transaction and handed to the favourites job; the __favourites__ entry
        // stays in manualOrders and is saved again by the manual-order loop unless listed in
        // hiddenCategories.
        val hasFavouritesOrder = overrides.manualOrders.containsKey("__favourites__")
        database.withTransaction {
            FavouriteSyncJob(snapshot, database, overrides, hasFavouritesOrder).run()
        }

        if (visibilityOverrides.isNotEmpty()) {
            val prefix = "$playlistId-"
            // Stored hidden ids have the form playlistId-streamId: with playlist 7, "7-42" yields
            // 42, "17-42" fails the prefix test and "7-x" is dropped by toIntOrNull.
            val hiddenIds = channelStateStore.getHiddenStreamIds()
                .filter { it.startsWith(prefix) }
                .mapNotNull { it.removePrefix(prefix).toIntOrNull() }
                .toMutableSet()
            // Each override adds or removes its id from that set, so streams without one keep
            // their stored state; the whole set is written back.
            visibilityOverrides.forEach { (streamId, visible) ->
                if (visible) hiddenIds += streamId else hiddenIds -= streamId
            }
            channelStateStore.setHiddenForStreams(playlistId, hiddenIds)
        }

        // Starts from the stored hidden group ids, applies each categoryVisibility entry the same
        // way, then drops every group listed in hiddenCategories before both sets are passed on.
        if (groupVisibility.isNotEmpty() || hiddenGroupIds.isNotEmpty()) {
            val blockedGroups = settingsStore.getHiddenGroupIds(playlistId).toMutableSet()
            groupVisibility.forEach { (groupId, visible) ->
                if (visible) blockedGroups += groupId else blockedGroups -= groupId
            }
            blockedGroups -= hiddenGroupIds
            settingsStore.updateHiddenGroups(playlistId, settingsStore.getHiddenGroupIds(playlistId) - blockedGroups, blockedGroups)
        }

        val changedChannelNames = channelNameOverrides.keys
        channelNameOverrides.forEach { (streamId, name) ->
            if (name == null) {
                nameStore.removeName(playlistId, streamId)
            } else {
                nameStore.setName(playlistId, streamId, name)
            }
        }

        // Runs before the deletions below and does not check hiddenCategories, so a custom group
        // that is also hidden is saved here and then deleted. The name falls back to the
        // customCategories default, the added streams to those already stored.
        overrides.customCategories.forEach { (groupId, defaultName) ->
            val settings = groupSettingsStore.getSettings(groupId, playlistId)
            groupSettingsStore.saveSettings(
                playlistId,
                groupId,
                settings.copy(
                    isCustomGroup = true,
                    renamedName = overrides.categoryNames[groupId] ?: defaultName,
                    addedStreamIds = overrides.addedStreams[groupId] ?: settings.addedStreamIds,
                ),
            )
        }

        // Every loop after this one skips these ids, so no settings are written for a deleted
        // group.
        hiddenGroupIds.forEach { groupId ->
            groupSettingsStore.deleteGroup(groupId, playlistId)
        }

        overrides.categoryNames.forEach { (groupId, name) ->
            if (groupId !in hiddenGroupIds) {
                groupSettingsStore.saveSettings(playlistId, groupId, groupSettingsStore.getSettings(groupId, playlistId).copy(renamedName = name))
            }
        }

        overrides.addedStreams.forEach { (groupId, streamIds) ->
            if (groupId !in hiddenGroupIds) {
                groupSettingsStore.saveSettings(playlistId, groupId, groupSettingsStore.getSettings(groupId, playlistId).copy(addedStreamIds = streamIds))
            }
        }

        removed.forEach { (groupId, streamIds) ->
            if (groupId !in hiddenGroupIds) {
                groupSettingsStore.saveSettings(playlistId, groupId, groupSettingsStore.getSettings(groupId, playlistId).copy(removedStreamIds = streamIds))
            }
        }

        overrides.manualOrders.forEach { (groupId, streamIds) ->
            if (groupId !in hiddenGroupIds) {
                val settings = groupSettingsStore.getSettings(groupId, playlistId)
                groupSettingsStore.saveSettings(
                    playlistId,
                    groupId,
                    settings.copy(sortMode = 3, manualOrder = streamIds),
                )
            }
        }

        // A null order leaves both the live group order and the groups-sort setting untouched;
        // otherwise a groups-sort value of 1 becomes 0 and any other value is kept.
        if (userOrder != null) {
            groupOrderStore.saveLiveOrder(playlistId, userOrder)
            val settings = AppearanceSettings(app)
            if (settings.getGroupsSort() == 1) {
                settings.setGroupsSort(0)
            }
        }

        val changedMappings = overrides.channelMoves
        if (changedMappings.isNotEmpty()) {
            registry.updatePlaylistSources(session, emptyList())
            // The registry's current sources plus every non-null sourceId among the moves; null
            // overrides add nothing.
            val selectedSourceIds = registry.getSourcesForPlaylist(playlistId).map { it.id } +
                changedMappings.values.mapNotNull { it?.sourceId }

            val sourceIds = selectedSourceIds.distinct()
            // Counted after duplicates are removed: 15 current sources plus 2 new ones gives 17
            // and throws before any selection is written, while adding one already present stays
            // at 15.
            if (sourceIds.size > 16) {
                throw IllegalStateException("A playlist can use up to 16 guide sources. Remove an unused source in EPG settings.")
            }

            registry.setPlaylistSelections(
                playlistId,
                sourceIds,
                markDirty = true,
                explicit = true,
            )
            registry.syncPlaylistPlan(session)

            // Read after syncPlaylistPlan; a missing plan throws with the selections above already
            // saved.
            val plan = planStore.getPlan(playlistId)
                ?: throw IllegalStateException("Assign a guide source in EPG settings first.")
            // Keyed by stream id in the plan's order; a duplicate stream id keeps its last entry
            // and new ids are appended when the plan is saved.
            val existingMappings = plan.channels.associateBy { it.streamId }.toMutableMap()
            val currentChannels = snapshot.channels
                .associateBy { it.streamId }

            changedMappings.forEach { (streamId, override) ->
                val channel = currentChannels[streamId] ?: return@forEach
                // A null override falls back to the channel's own tvgId: blank or missing removes
                // the mapping, otherwise the entry holds just that tvgId and the previous
                // streamKey.
                if (override == null) {
                    if (channel.tvgId.isNullOrBlank()) {
                        existingMappings -= streamId
                    } else {
                        existingMappings[streamId] = SyncedEpgChannel(
                            streamId = streamId,
                            tvgId = channel.tvgId,
                            streamKey = existingMappings[streamId]?.streamKey,
                        )
                    }
                } else {
                    // A set override replaces the entry with its tvgId, sourceId and offset,
                    // keeping the previous streamKey.
                    existingMappings[streamId] = SyncedEpgChannel(
                        streamId = streamId,
                        tvgId = override.tvgId,
                        sourceId = override.sourceId,
                        offset = override.offset,
                        streamKey = existingMappings[streamId]?.streamKey,
                    )
                }
            }

            planStore.savePlan(playlistId, plan.copy(channels = existingMappings.values.toList()))
            val sourceIdsAfterSave = registry.getSourcesForPlaylist(playlistId).map { it.id }
            registry.setPlaylistSelections(
                playlistId,
                sourceIdsAfterSave,
                markDirty = true,
                explicit = true,
            )
        }

        val editedStreamIds = changedChannelNames union changedMappings.keys
        // Only sessions of type 1 get stream keys, taken from cached channel URLs through
        // dedupeStreamUrl; other types leave every record's key null.
        val streamKeys = if (session.type == 1) {
            val cachedChannels = ChannelCache.getInstance(app).getChannels(session)
            val keyHelper = EpgSyncHelper(3)
            cachedChannels.associate { it.streamId to keyHelper.dedupeStreamUrl(it.streamUrl) }
        } else {
            emptyMap()
        }
        // Built from the snapshot, so an edited stream missing from it gets no record. For stream
        // 5 with channelNames {5: null}, rename and resetName are true and name falls back to the
        // channel's current name; offset is 0 without a move.
        val editRecords = snapshot.channels
            .filter { it.streamId in editedStreamIds }
            .map { channel ->
                val override = changedMappings[channel.streamId]
                ChannelOrganiserEdits.Edit(
                    playlistId = playlistId,
                    streamId = channel.streamId,
                    streamKey = streamKeys[channel.streamId],
                    rename = channel.streamId in channelNameOverrides,
                    name = channelNameOverrides[channel.streamId] ?: channel.name,
                    guide = channel.streamId in changedMappings,
                    tvgId = override?.tvgId,
                    sourceId = override?.sourceId,
                    offset = override?.offset ?: 0,
                    resetName = channel.streamId in changedChannelNames && channelNameOverrides[channel.streamId] == null,
                )
            }
        ChannelEditStore(app).mergeEdits(
            editRecords,
        )

        // Runs after every store above is written: a second ProfileRepository builds the payload
        // on the IO dispatcher, the first saves it under the snapshot's profile, then
        // AccountSyncManager records the change.
        val accountRepository = ProfileRepository(app)
        val localAccount = ProfileRepository(app).let { repository ->
            withContext(Dispatchers.IO) {
                repository.buildPayload()
            }
        }
        accountRepository.savePayload(snapshot.profile, localAccount)
        AccountSyncManager.saveAccountChange(app)
    }

}
