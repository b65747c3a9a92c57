package app.tracking

import android.widget.TextView
import android.widget.Toast
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Zero-argument actions of several screens sharing one class; [kind] picks the body:
 * 11 hides a channel from the search screen's channel menu (store, channel, screen, shown name);
 * 22 toggles the reminder of a sports event once the notification permission is settled
 * (hub, event, and the label and buttons of its card; the label shows the saved state).
 */
class ActionLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int,
) : () -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            11 -> {
                val store = first as ChannelStateStore
                val channel = second as Channel
                val activity = third as SearchActivity
                store.setHidden(channel.playlistId, channel.streamId, true)
                Toast.makeText(activity, "${fourth as String} hidden", Toast.LENGTH_SHORT).show()
                // Cached results still hold the channel, so they are dropped before the search runs again.
                activity.invalidateResultsCaches()
                activity.searchAction?.invoke(false)
            }
            else -> {
                val activity = first as SportsHubActivity
                val event = second as SportsEvent
                activity.alerts.toggle("event", event.key)
                // The event itself is scheduled: opened from a team page or a search, it is not among the listed ones.
                activity.alerts.schedule(event)
                (third as TextView).text = if (activity.alerts.contains("event", event.key)) "🔔 Reminder set" else "🔔 Remind me"
                activity.showToast("Match reminder preference saved.")
            }
        }
    }
}
