package app.player

import android.widget.Toast
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity

class StreamFallbackSwitcher(
    private val activity: PlayerActivity,
    private val player: ExoPlayer,
    private val channel: Channel,
) {
    suspend fun switchFallback() {
        val next = withContext(Dispatchers.IO) { MultiviewChannelResolver(channel, activity).resolve() }
        // The resolve runs off the main thread. The switch is abandoned if the channel resolves to
        // the stream that just failed, or the activity ended, left live mode, or now holds a
        // different player.
        if (next == null || next.streamUrl == channel.streamUrl || activity.isFinishing || activity.isDestroyed || !activity.isLive ||
            activity.player !== player
        ) return
        Toast.makeText(activity, "Stream unavailable — switching to ${next.name}", Toast.LENGTH_SHORT).show()
        activity.switchToChannel(next, TuneSource.IN_ACTIVE_GROUP, null)
    }
}
