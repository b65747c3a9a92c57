/*
 * Runs as a coroutine block that, after a 200 ms pause, reads the watch service, channels, time
 * zone and mode from the activity, then prefetches the event's options for one day.
 */
package app.sports.hub

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Waits briefly, then prefetches the watch options of [event] for [occurrenceDay]. */
class EventPrefetchTask(
    private val activity: SportsHubActivity,
    private val event: SportsEvent,
    private val occurrenceDay: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // delay is cancellable, so cancelling the coroutine during the pause skips the prefetch.
        delay(200L)
        val service = activity.watchService()
        val channels = activity.channels
        val timeZone = activity.preferences().timeZone
        val replays = activity.mode == "Replays"
        service.prefetch(event, channels, occurrenceDay, timeZone, replays, true)
    }
}
