/*
 * Handles a click on a channel: kind 0 runs the preview flow, and any other kind selects the
 * channel directly.
 */
package app.home.channels

import android.view.View
import tv.mitalin.iptv.data.model.Channel

class ChannelClickListener(
    val owner: LiveTvController,
    val channel: Channel,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val prev = owner.previewChannel
                // A repeat click on the channel already previewing, with no preview playlist
                // override, is routed to the long-press action.
                if (owner.previewActive && prev != null &&
                    prev.streamId == channel.streamId && prev.playlistId == channel.playlistId &&
                    owner.previewPlaylistId == null
                ) {
                    owner.onChannelLongPress(channel)
                } else {
                    // Clears the override source and label before the pick, so the preview uses
                    // the channel itself.
                    owner.previewPlaylistId = null
                    owner.previewSourceLabel = null
                    owner.updateChannelSelection(channel)
                    owner.onChannelPicked(channel)
                }
            }
            else -> owner.selectChannel(channel, owner.currentLayoutMode() != LayoutMode.THREE_PANE)
        }
    }
}
