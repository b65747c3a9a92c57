/*
 * Prepares the watch service from a coroutine, passing on cancellation and ignoring every other
 * failure.
 */
package app.sports.hub

import tv.mitalin.iptv.ui.sports.SportsHubActivity
import kotlin.coroutines.cancellation.CancellationException

suspend fun SportsHubActivity.watchServicePreparer() {
    try {
        watchService.prepare()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // a failed preparation is ignored
    }
}
