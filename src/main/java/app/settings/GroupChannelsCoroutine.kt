package app.settings

import app.channels.ChannelAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelGroupRepository
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.HiddenChannelStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SettingsHubActivity.showGroupChannels(
    repository: ChannelGroupRepository,
    playlist: PlaylistEntity,
    groupName: String,
    groupId: String,
    adapterCategoryId: String?,
    hiddenStore: HiddenChannelStore,
    customNames: ChannelNameStore,
    playlistName: String,
) {
    // Loading runs on Dispatchers.Default, off the main thread.
    val (channels, hiddenKeys) = withContext(Dispatchers.Default) {
        loadGroupChannels(this@showGroupChannels, repository, playlist, groupName, hiddenStore, customNames)
    }
    // The activity may have closed during the load, so stop before touching any views.
    if (isFinishing || isDestroyed) return
    val displayGroupName = repository.displayGroupName(playlist.id, groupName, groupId)
    awaitingRemoteInputTabIndex = PlaylistPageAction(this, playlist, playlistName, 2)
    setPageMode(PageMode.MULTI_CHOICE, displayGroupName)

    // The counts in these labels use channels.size, which includes hidden channels.
    val items = listOf(
        ActionRow(
            "grpch:rename_group",
            "Rename group",
            displayGroupName,
            SettingsPromptAction(this, groupId, displayGroupName, repository, playlist, groupName, playlistName, 3),
        ),
        ActionRow("grpch:unhide_all", "Unhide all in group", "Show all ${channels.size} channels in $displayGroupName", GroupVisibilityAction(this, channels, playlist, groupName, groupId, playlistName, hiddenStore, 0)),
        ActionRow("grpch:hide_all", "Hide all in group", "Hide all ${channels.size} channels in $displayGroupName", GroupVisibilityAction(this, channels, playlist, groupName, groupId, playlistName, hiddenStore, 1)),
        HeaderRow("grpch:hdr", "Channels (${channels.size})"),
    )
    // Hidden keys have the form "playlistId-streamId". A row is checked (visible) when its key is
    // absent.
    val channelRows = channels.mapIndexed { rowIndex, channel ->
        val visible = "${channel.playlistId}-${channel.streamId}" !in hiddenKeys
        // The original name is shown only when a custom name differs from it.
        val displayName = customNames.displayName(channel.playlistId, channel.streamId, channel.name)
        // Row ids embed both playlist and stream id, so each channel row has a distinct id.
        val rowId = "grpch:sid:${channel.playlistId}:${channel.streamId}"
        CheckRow(
            id = rowId,
            headline = displayName,
            supporting = if (displayName != channel.name) "Original: ${channel.name}" else null,
            isChecked = visible,
            onCheckedChanged = ChannelAction(hiddenStore, channel, this, 15),
            onClick = GroupChannelRowAction(rowIndex, channels, repository, playlist, groupName, this, groupId, playlistName, rowId),
        )
    }
    val breadcrumb = "Search channels in $displayGroupName…"
    // With no adapterCategoryId, the rename row id is passed instead.
    HubRenderer.renderSearchPage(
        this,
        pageContainer,
        breadcrumb,
        items,
        channelRows,
        adapterCategoryId ?: "grpch:rename_group",
        SettingsHubAction(this, 26),
    )
}
