package app.home.channels

import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import app.settings.Action
import app.settings.SettingsViewFactory
import app.settings.Toggle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.LocalStoreRegistry
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * "Manage groups and channels" of one group on the home screen: sort the group A-Z, show or hide
 * all its channels, and show, hide or move each channel.
 */
internal object GroupDialogLauncher {
    private const val FAVOURITES_GROUP_ID = "__favourites__"

    /**
     * Saves [channels] as the favourites order and marks the favourites as sorted by hand; the
     * change is recorded for the account once the order is written.
     */
    fun updateFavouriteChannels(channels: List<Channel>, store: GroupSettingsStore, activity: TvHomeActivity) {
        store.setSortModeSynced(0L, 3, FAVOURITES_GROUP_ID)
        val order = channels.toList()
        activity.lifecycleScope.launch {
            activity.saveFavouriteOrder(order)
            AccountSyncManager.saveAccountChange(activity.applicationContext)
        }
    }

    /**
     * Shows the channels of the group in [container]; [focusKey] is the row that takes focus. With
     * no [channels] the group is read first and a panel opens to hold the list; the rows redraw
     * in that panel after every change. [changedKeys] collects the channels changed here: when
     * the panel closes with any, the home rows are reloaded.
     */
    fun showChannelGroupDialog(
        visibility: ChannelStateStore,
        isFavourite: Boolean,
        channels: List<Channel>?,
        activity: TvHomeActivity,
        container: FrameLayout,
        focusIndex: Int?,
        store: GroupSettingsStore,
        playlistId: Long,
        groupId: String,
        changedKeys: HashSet<String>,
        focusKey: String?,
    ) {
        if (channels == null) {
            activity.lifecycleScope.launch {
                val loaded = loadGroupChannels(activity, visibility, isFavourite, playlistId, groupId)
                if (activity.isFinishing || activity.isDestroyed) return@launch
                val title = if (isFavourite) "Favourites" else store.getDisplayName(playlistId, groupId, groupId)
                activity.showPanel(title) { frame, dialog ->
                    dialog.setOnDismissListener { if (changedKeys.isNotEmpty()) activity.reloadCategory() }
                    showChannelGroupDialog(
                        visibility, isFavourite, loaded, activity, frame, focusIndex, store,
                        playlistId, groupId, changedKeys, focusKey,
                    )
                }
            }
            return
        }
        val channels = channels as? MutableList<Channel> ?: channels.toMutableList()
        val hidden = visibility.getHiddenStreamIds()
        val sortAction = if (isFavourite) {
            ChannelFilterAction(activity, channels, store, playlistId, visibility, isFavourite, container, focusIndex, groupId, changedKeys)
        } else {
            ChannelFilterAction(activity, channels, store, playlistId, groupId, visibility, isFavourite, container, focusIndex, changedKeys)
        }
        val fixedItems = listOf(
            Action(if (isFavourite) "sort_fav_az" else "sort_ch_az", "Sort A-Z", "Order the channels by name") {
                changedKeys.add(groupId); sortAction.invoke()
            },
            Action("show_all_ch", "Show all channels", "${channels.size} channels") {
                changedKeys.add(groupId)
                ChannelFilterAction(channels, activity, visibility, isFavourite, container, focusIndex, store, playlistId, groupId, changedKeys, 1).invoke()
            },
            Action("hide_all_ch", "Hide all channels", "Untick every channel, then enable only the ones you want") {
                changedKeys.add(groupId)
                ChannelFilterAction(channels, activity, visibility, isFavourite, container, focusIndex, store, playlistId, groupId, changedKeys, 2).invoke()
            },
        )
        val names = activity.getNameFormatter()
        val rows = channels.mapIndexed { index, channel ->
            val key = "ch_${channel.streamId}_${channel.playlistId}"
            Toggle(
                key = key,
                title = names.getName(channel.playlistId, channel.streamId, channel.name),
                subtitle = channel.num.takeIf { it > 0 }?.let { "#$it" },
                checked = "${channel.playlistId}-${channel.streamId}" !in hidden,
                onToggle = { checked: Boolean ->
                    visibility.setHidden(channel.playlistId, channel.streamId, !checked)
                    changedKeys.add(key)
                    LocalStoreRegistry.notifyChanged(activity.applicationContext)
                },
                onMove = ChannelReorderHandler(
                    index, channels, isFavourite, store, playlistId, groupId, activity, channel,
                    visibility, container, focusIndex, changedKeys,
                ),
            )
        }
        SettingsViewFactory.showSearchableList(
            context = activity,
            frame = container,
            hint = "Search channels...",
            editorKey = focusKey ?: "ch_$groupId",
            fixedItems = fixedItems,
            sourceItems = rows,
            usePreferenceWrapper = null,
        )
    }

    /**
     * The channels of the group as the home shows them, then its hidden channels, so they can
     * be shown again.
     */
    private suspend fun loadGroupChannels(
        activity: TvHomeActivity,
        visibility: ChannelStateStore,
        isFavourite: Boolean,
        playlistId: Long,
        groupId: String,
    ): MutableList<Channel> {
        val viewModel = activity.viewModel
        if (isFavourite) return viewModel.loadFavouriteChannels(playlistId.takeIf { it != 0L }, false).toMutableList()
        val category = viewModel.currentCategories().firstOrNull {
            it.playlistId == playlistId && it.originalCategoryId.ifBlank { it.categoryId } == groupId
        }
        val shown = category?.let { viewModel.getCategoryChannels(it, false) }.orEmpty()
        val prefix = "$playlistId-"
        val hiddenIds = visibility.getHiddenStreamIds().filter { it.startsWith(prefix) }
            .mapNotNull { it.removePrefix(prefix).toIntOrNull() }
        val playlist = withContext(Dispatchers.IO) { AppDatabase.getInstance(activity).playlistDao().getById(playlistId) }
        val hiddenChannels = if (playlist == null || hiddenIds.isEmpty()) emptyList() else {
            viewModel.cache.getChannelsByIds(playlist, hiddenIds).values.filter { it.categoryId == groupId }
        }
        return (shown + hiddenChannels).toMutableList()
    }
}
