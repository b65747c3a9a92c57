/*
 * Runs one of two channel menu actions for a channel within a group. Mode 0 opens a three-choice
 * dialog for whether the guide shows this channel's name, and reads and writes that override
 * through the group settings store. Any other mode opens the logo dialog, with callbacks back into
 * the activity.
 */
package app.home.channels

import app.settings.ChannelDialogs
import app.ui.LogoDialogs
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class ChannelNameOverrideAction(
    private val activity: TvHomeActivity,
    private val channel: Channel,
    private val groupName: String,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        val currentGroupName = groupName
        val currentChannel = channel
        val currentActivity = activity
        when (mode) {
            0 -> {
                val store = currentActivity.viewModel.groupSettingsStore
                val settings = store.getSettings(currentGroupName, currentChannel.playlistId)
                // A playlist that is not found gives a null type, which the key below treats like
                // any type other than 1 or 2.
                val playlistType = currentActivity.viewModel.playlists
                    .firstOrNull { it.id == currentChannel.playlistId }
                    ?.type
                // Playlist types 1 and 2 build the override key differently.
                val key = IptvSettings.channelKey(
                    currentChannel,
                    playlistType == 1 || playlistType == 2
                )
                // The stored override has three states, each mapped to a dialog row: true to 1,
                // false to 2, and absent to 0, "Use group setting".
                val selectedIndex = when (settings.channelNameGuideOverrides?.get(key)) {
                    true -> 1
                    false -> 2
                    null -> 0
                }
                ChannelDialogs.showSingleChoiceDialog(
                    context = currentActivity,
                    title = "Channel name in the guide",
                    items = arrayOf("Use group setting", "Show channel name", "Show programme guide"),
                    selectedIndex = selectedIndex
                ) { index ->
                    store.setChannelNameGuideOverride(
                        currentGroupName,
                        currentChannel.playlistId,
                        key,
                        when (index) {
                            1 -> true
                            2 -> false
                            else -> null
                        }
                    )
                    // The announcement follows the store write, so it reports the choice just
                    // saved.
                    currentActivity.tvAccessibilityAnnouncer.announceMessage(
                        when (index) {
                            1 -> "Channel name shows in the guide for this channel"
                            2 -> "Programme names show in the guide for this channel"
                            else -> "Using the group channel name setting"
                        }
                    )
                }
            }
            else -> LogoDialogs.show(
                currentActivity,
                currentChannel,
                currentGroupName,
                TvHomeCallbacks(currentActivity, 13),
                ChannelMenuAction(currentActivity, currentChannel, 5)
            )
        }
    }
}
