/*
 * Asks the watch service to restore display state for at most the last 8 channels. With 12
 * channels, those at indices 4 to 11 are passed; with fewer than 8, all are passed.
 */
package app.sports.hub

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import java.util.TimeZone
import java.util.concurrent.CancellationException

/** Restores the last saved channels for display; failures other than cancellation are only logged. */
class RestoreChannelsTask(
    private val activity: SportsHubActivity,
    private val channels: ArrayList<Channel>,
    private val timeZone: TimeZone,
    private val replays: Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            activity.watchService().restoreForDisplay(channels.takeLast(8), timeZone, replays)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.w("SportsWatch", "Saved channel restore failed", exception)
        }
    }
}
