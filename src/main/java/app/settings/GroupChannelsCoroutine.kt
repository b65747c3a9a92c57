/*
 * Builds the channel page for one playlist group. It loads the group's channels and hidden keys
 * off the main thread, then shows a searchable list with rename, unhide-all and hide-all actions
 * above one toggle per channel. Each write goes straight to the group, hidden or name store and
 * calls onSettingsChanged. The rename path then rebuilds the page through refreshPlaylist.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal suspend fun SettingsHubActivity.showGroupChannels(
    repository: GroupSettingsStore,
    playlist: PlaylistEntity,
    groupName: String,
    groupId: String,
    adapterCategoryId: String?,
    hiddenStore: ChannelStateStore,
    customNames: ChannelNameStore,
    playlistName: String,
) {
    val (channels, hiddenKeys) = withContext(Dispatchers.Default) {
        LoadGroupChannels(this@showGroupChannels, repository, playlist, groupName, hiddenStore, customNames).load()
    }
    // The load can finish after the activity has started closing, so no page is built then.
    if (isFinishing || isDestroyed) return
    val displayGroupName = repository.getDisplayName(playlist.id, groupName, groupId)
    // The stored callback leads back to the playlist detail page keyed detail:<id>:channels.
    pendingCallback = { showPlaylistDetail(playlist, "detail:${playlist.id}:channels") }
    showPage(SettingsTab.MULTI_CHOICE, displayGroupName)

    val items = listOf(
        Action(
            "grpch:rename_group",
            "Rename group",
            displayGroupName,
        ) {
            SettingsHubActivity.showInputValue(this, "Rename group", "Group name", displayGroupName, "Save", { name ->
                // A blank name clears the rename, so the provider name shows again.
                repository.setRenamedName(playlist.id, groupName, name.trim().ifBlank { null })
                onSettingsChanged()
                // Both save and cancel rebuild the page, so its title and rows show the current
                // group name.
                refreshPlaylist(playlist, groupName, groupId, playlistName, adapterCategoryId.orEmpty())
            }, { refreshPlaylist(playlist, groupName, groupId, playlistName, adapterCategoryId.orEmpty()) }, 64)
        },
        Action("grpch:unhide_all", "Unhide all in group", "Show all ${channels.size} channels in $displayGroupName", GroupVisibilityAction(this, channels, playlist, groupName, groupId, playlistName, hiddenStore, 0)),
        Action("grpch:hide_all", "Hide all in group", "Hide all ${channels.size} channels in $displayGroupName", GroupVisibilityAction(this, channels, playlist, groupName, groupId, playlistName, hiddenStore, 1)),
        Header("grpch:hdr", "Channels (${channels.size})"),
    )
    val channelRows = channels.mapIndexed { rowIndex, channel ->
        val visible = "${channel.playlistId}-${channel.streamId}" !in hiddenKeys
        val displayName = customNames.getName(channel.playlistId, channel.streamId, channel.name)
        val rowId = "grpch:sid:${channel.playlistId}:${channel.streamId}"
        Toggle(
            key = rowId,
            title = displayName,
            subtitle = if (displayName != channel.name) "Original: ${channel.name}" else null,
            checked = visible,
            onToggle = { on: Boolean ->
                // A checked row is a visible channel.
                hiddenStore.setHidden(channel.playlistId, channel.streamId, !on)
                onSettingsChanged()
            },
        )
    }
    val breadcrumb = "Search channels in $displayGroupName…"
    SettingsViewFactory.showSearchableList(
        this,
        pageContainer,
        breadcrumb,
        items,
        channelRows,
        adapterCategoryId ?: "grpch:rename_group",
    )
}
