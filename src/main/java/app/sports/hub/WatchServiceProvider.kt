/*
 * Supplies the watch service as a function object, fetching it through SportsWatchService.get on
 * each call.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsWatchService
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class WatchServiceProvider(
    private val activity: SportsHubActivity,
) : () -> SportsWatchService {
    override fun invoke(): SportsWatchService = SportsWatchService.get(activity)
}
