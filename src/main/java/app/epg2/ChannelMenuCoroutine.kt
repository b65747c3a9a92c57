/*
 * Resolves the channel's multiview source for the menu, then hands the result to onResolved or
 * shows the channel loading error.
 */
package app.epg2

import java.util.concurrent.CancellationException
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources

class ChannelMenuCoroutine(
    val menu: ChannelMenu,
    val channel: Channel,
    val onResolved: (Channel) -> Any?,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun resolve() {
        val activity = menu.activity
        val resolved = try {
            MultiviewSources(activity, menu::getAllowedIds)
                .resolve(MultiviewSourceId(channel.playlistId, channel.streamId))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops. Any other failure counts as
            // unresolved.
            throw e
        } catch (e: Exception) {
            null
        }
        // The suspend call may end after the activity has closed, so nothing is shown then.
        if (activity.isFinishing || activity.isDestroyed) return
        if (resolved == null) ChannelMenu.showError(menu, activity.getString(R.string.error_loading_channel))
        else onResolved(resolved)
    }
}
