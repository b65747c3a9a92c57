package app.player

import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources
import tv.mitalin.iptv.ui.player.PlayerActivity

/** Resolves the [Channel] of the activity's current source and stores it on the activity. */
internal class ChannelResolver(private val activity: PlayerActivity) {
    suspend fun resolve() {
        // Reads playlistId and streamId at call time and overwrites currentChannel with the
        // result.
        activity.currentChannel =
            MultiviewSources(activity).resolve(
                MultiviewSourceId(activity.playlistId, activity.streamId),
                false,
            )
    }
}
