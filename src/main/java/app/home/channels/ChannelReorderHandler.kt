/*
 * Moves one channel inside a group list by a signed offset, saves the new order, then reopens the
 * group dialog keyed to the selected channel. Each instance is an (Int) -> Unit callback bound to
 * one starting index and one list, which it changes in place. Favourite groups save through the
 * dialog launcher's favourite update. Other groups write channel refs or a stream-id order to the
 * group settings store, set sort mode 3 and record an account change.
 */
package app.home.channels

import android.widget.FrameLayout
import app.util.TextAndPrefUtils
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class ChannelReorderHandler(
    private val fromIndex: Int,
    private val channels: MutableList<Channel>,
    private val isFavouriteGroup: Boolean,
    private val settingsStore: GroupSettingsStore,
    private val playlistId: Long,
    private val groupId: String,
    private val homeActivity: TvHomeActivity,
    private val selectedChannel: Channel,
    private val guideAdapter: ChannelStateStore,
    private val rowContainer: FrameLayout,
    private val scrollTarget: Int?,
    private val pendingIds: HashSet<String>
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        // The target is clamped to the list. For example, with 4 channels and fromIndex 2, an
        // offset of -5 gives 0 and an offset of +5 gives 3. The list must be non-empty, because
        // coerceIn(0, -1) throws.
        val newIndex = (fromIndex + offset).coerceIn(
            0,
            channels.lastIndex
        )
        // At an end of the list the clamp returns fromIndex, so nothing is saved and the dialog is
        // not reopened.
        if (newIndex != fromIndex) {
            // The removal happens before the insert, so newIndex counts positions in the shortened
            // list and the item lands exactly at newIndex.
            val movedItem = channels.removeAt(fromIndex)
            channels.add(newIndex, movedItem)
            
            if (isFavouriteGroup) {
                GroupDialogLauncher.updateFavouriteChannels(channels, settingsStore, homeActivity)
            } else {
                val settings = settingsStore.getSettings(groupId, playlistId)
                if (settings.isCustomGroup) {
                    settingsStore.setAddedChannelRefs(
                        playlistId, 
                        groupId, 
                        channels.map { Pair(it.playlistId, it.streamId) }
                    )
                    // In a custom group the ref list already holds the full order, so the separate
                    // stream-id order is emptied.
                    settingsStore.setChannelOrder(playlistId, groupId, emptyList())
                } else {
                    if (settings.addedChannelRefs.isNotEmpty()) {
                        settingsStore.setAddedChannelRefs(
                            playlistId, 
                            groupId, 
                            channels.map { Pair(it.playlistId, it.streamId) }
                        )
                    }
                    // Only channels from this playlist go into the stream-id order. Channels from
                    // other playlists keep their position only through the added refs, and those
                    // are written only when refs already exist.
                    val originalStreamIds = channels.filter { it.playlistId == playlistId }.map { it.streamId }
                    settingsStore.setChannelOrder(playlistId, groupId, originalStreamIds)
                }
                
                settingsStore.setSortModeSynced(playlistId, 3, groupId)
                AccountSyncManager.saveAccountChange(homeActivity.applicationContext)
            }
            
            // The key uses the "ch_" prefix and the "_" separator, and it becomes the last
            // argument of the reopened dialog.
            val channelKey = TextAndPrefUtils.buildChannelKey(
                selectedChannel.streamId, 
                selectedChannel.playlistId, 
                "ch_", 
                "_"
            )
            GroupDialogLauncher.showChannelGroupDialog(
                guideAdapter,
                isFavouriteGroup,
                channels,
                homeActivity,
                rowContainer,
                scrollTarget,
                settingsStore,
                playlistId,
                groupId,
                pendingIds,
                channelKey
            )
        }
    }
}
