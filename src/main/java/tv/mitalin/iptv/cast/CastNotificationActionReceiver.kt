/*
 * Maps notification action strings onto the shared CastDiscoveryManager. Rewind and forward become
 * absolute seek targets computed from the current position. Intents with no action, and unknown
 * actions, do nothing.
 */
package tv.mitalin.iptv.cast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.cast.CastDiscoveryManager

class CastNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        val manager = CastDiscoveryManager.getInstance(context)
        when (action) {
            "tv.mitalin.iptv.cast.ACTION_TOGGLE_PLAY_PAUSE" -> manager.togglePlayback()
            "tv.mitalin.iptv.cast.ACTION_STOP_CAST" -> manager.disconnect()
            "tv.mitalin.iptv.cast.ACTION_REWIND_10" -> {
                // Clamped at zero, so from 4,000 ms it seeks to 0.
                val target = (manager.playbackState.positionMs - 10_000L).coerceAtLeast(0L)
                manager.seek(target)
            }
            "tv.mitalin.iptv.cast.ACTION_FORWARD_30" -> {
                val duration = manager.playbackState.durationMs
                val target = (manager.playbackState.positionMs + 30_000L).let { next ->
                    if (duration > 0L) next.coerceAtMost(duration) else next
                }
                manager.seek(target)
            }
        }
    }
}
