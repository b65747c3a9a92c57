/*
 * Builds channel statistics for one playlist: the channel count, how many channels are hidden, and
 * a summary for each group. Group order and channels are loaded one after the other on the IO
 * dispatcher. Hidden keys are cut down to this playlist's stream ids. Each category is then
 * summarised through groupRepository, and groups with added or inherited channels also count
 * references from other active playlists.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

@Suppress("UNUSED_VARIABLE")
suspend fun SettingsHubActivity.PlaylistStatsCoroutine(repository: ChannelStateStore, playlist: PlaylistEntity, activity: SettingsHubActivity, groupRepository: GroupSettingsStore): Any {
            val categories = withContext(Dispatchers.IO) {
                playlistGroupOrderLoader(groupRepository, playlist, activity)
            }
            val channels = withContext(Dispatchers.IO) {
                SavePlaylistCoroutine2(activity, playlist)
            }
            // No channels means an all-zero result with no groups, and the hidden-key lookup is
            // skipped.
            if (channels.isEmpty()) {
                return PlaylistChannelStats(0, 0, emptyList(), emptySet())
            }

            val hiddenKeys = repository.getHiddenStreamIds()
            // Hidden keys have the form "<playlistId>-<streamId>"
            val playlistIdPrefix = "${playlist.id}-"
            // For playlist 7, "7-120" yields 120, "17-5" is skipped because it lacks the "7-"
            // prefix, and "7-abc" is dropped by toIntOrNull.
            val hiddenForPlaylist = hiddenKeys
                .filter { it.startsWith(playlistIdPrefix) }
                .mapNotNull { it.removePrefix(playlistIdPrefix).toIntOrNull() }
                .toSet()
            val channelsByCategory = channels.groupBy { it.categoryId }
            val channelsByStreamId = channels.associateBy { it.streamId }
            // Counts channels whose stream id is hidden for this playlist.
            val duplicatesCount = channels.count { it.streamId in hiddenForPlaylist }
            val allPlaylistsForSources = activity.playlists.ifEmpty {
                AppDatabase.getInstance(activity).playlistDao().getActivePlaylists()
            }
            val allPlaylists = allPlaylistsForSources.filter { it.isActive }.associateBy { it.id }

    // Only plain groups are dropped when empty. Custom groups and groups with added refs always
    // produce a summary, even one with zero channels.
    val groupStats = categories.mapNotNull { category ->
                val groupSettings = groupRepository.getSettings(category.categoryId, playlist.id)
                val baseChannels = channelsByCategory[category.categoryId].orEmpty()
                val filteredService = groupRepository.applyGroupSettingsForPlaylistGroupStats(
                    playlist.id,
                    category.categoryId,
                    baseChannels,
                    channelsByStreamId
                )
                // A group that is neither custom nor has added refs is summarised from its own
                // filtered channels alone.
                if (!groupSettings.isCustomGroup && groupSettings.addedChannelRefs.isEmpty()) {
                    if (filteredService.isEmpty()) return@mapNotNull null
                    val groupDuplicateCount = filteredService.count { it.streamId in hiddenForPlaylist }
                    return@mapNotNull GroupChannelSummary(
                        channelCount = filteredService.size,
                        categoryId = category.categoryId,
                        categoryName = category.categoryName,
                        duplicateCount = groupDuplicateCount,
                        displayName = groupRepository.getGroupDisplayName(
                            playlistId = playlist.id,
                            categoryId = category.categoryId,
                            fallbackCategoryName = category.categoryName
                        )
                    )
                }

                val inherited = groupRepository.getInheritedChannels(playlist.id, groupSettings)
                // An inherited (playlistId, streamId) ref counts only if its playlist is active or
                // is this playlist.
                val inheritedAlive = inherited.filter { (pId, _) -> pId in allPlaylists.keys || pId == playlist.id }

                // For playlist 7 with 10 filtered channels and live refs (7,1), (3,4), (3,5): a
                // plain group gets 10 + 2 = 12, because its own-playlist ref is dropped. A custom
                // group gets 0 + 3 = 3.
                val baseCount = if (groupSettings.isCustomGroup) 0 else filteredService.size
                val alivePlaylistChannels = if (groupSettings.isCustomGroup) inheritedAlive
                                            else inheritedAlive.filter { it.first != playlist.id }
                val totalCount = baseCount + alivePlaylistChannels.size

                val duplicateInGroup = if (groupSettings.isCustomGroup) 0 else {
                    filteredService.count { it.streamId in hiddenForPlaylist }
                }
                // External refs are checked against the full "<playlistId>-<streamId>" keys, since
                // they may come from other playlists.
                val duplicateInExternal = if (alivePlaylistChannels.isEmpty()) 0 else alivePlaylistChannels.count { (pId, sId) ->
                    hiddenKeys.contains("$pId-$sId")
                }

                GroupChannelSummary(
                    channelCount = totalCount,
                    categoryId = category.categoryId,
                    categoryName = category.categoryName,
                    duplicateCount = duplicateInGroup + duplicateInExternal,
                    displayName = groupRepository.getGroupDisplayName(
                        playlistId = playlist.id,
                        categoryId = category.categoryId,
                        fallbackCategoryName = category.categoryName
                    )
                )
            }

            // The last value is the set of distinct stream ids in this playlist.
            return PlaylistChannelStats(
                channels.size,
                duplicatesCount,
                groupStats,
                channels.map { it.streamId }.toSet()
            )
        }
