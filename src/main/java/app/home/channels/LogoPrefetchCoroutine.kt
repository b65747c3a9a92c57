/*
 * Queues logo prefetches for at most the first 16 channels through the context's Coil image
 * loader. It does nothing when the load token is stale, the adapter is detached, logos are
 * disabled or the image height is not positive.
 */
package app.home.channels

import coil.imageLoader
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/** Prefetches the logos of the first channels into Coil while the load is still current. */
class LogoPrefetchCoroutine(
    private val epochId: Int,
    private val activity: TvHomeActivity,
    private val channels: List<Channel>
) {

    fun run() {
        if (epochId != activity.activeLoadToken) return
        val adapter = activity.epgRowAdapter
        val context = adapter.recyclerView?.context ?: return
        if (adapter.logosDisabled) return
        if (adapter.imageHeight <= 0) return
        if (channels.isEmpty()) return
        val imageLoader = context.imageLoader
        // window is the last index to fetch: 40 channels give min(15, 39) = 15, so indices 0 to
        // 15; 3 channels give 2.
        val limit = channels.size - 1
        val window = if (15 < limit) 15 else limit
        if (window >= 0) {
            for (i in 0..window) {
                adapter.prefetchLogo(imageLoader, context, adapter.resolveChannelLogo(channels[i]))
                if (i == window) break
            }
        }
    }
}
