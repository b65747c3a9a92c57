package app.tracking

import android.widget.Toast
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

/**
 * The search screen's "Channel Blocking" menu action: blocks the channel, or unblocks it when
 * [blocked] says it is blocked now, then runs the search again without the cached results.
 */
class MultiActionLambda(
    private val store: ChannelStateStore,
    private val channel: Channel,
    private val blocked: Boolean,
    private val activity: SearchActivity,
    private val displayName: String,
) : () -> Unit {
    override fun invoke() {
        store.setBlocked(channel.playlistId, channel.streamId, !blocked)
        Toast.makeText(activity, if (blocked) "$displayName unblocked" else "$displayName blocked", Toast.LENGTH_SHORT).show()
        activity.invalidateResultsCaches()
        activity.searchAction?.invoke(false)
    }
}
