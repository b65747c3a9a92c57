/*
 * Serves as a selection callback, where the chosen index picks an entry from values and kind sets
 * its meaning. Kind 0 reads a TV profile name and starts a profile switch. Kind 1 sends an audio
 * delay in milliseconds. Any other kind sends a playback speed.
 */
package app.remote

import app.host.HostActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class PlaybackOptionHandler(
    private val values: List<Any?>,
    private val activity: androidx.appcompat.app.AppCompatActivity,
    private val controller: DiscoveryManager,
    private val kind: Int,
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        // 0: TV profile, 1: audio delay, otherwise playback speed
        when (kind) {
            0 -> {
                val tvName = values[index] as String
                // lifecycleScope cancels the switch if the activity is destroyed before it
                // finishes.
                activity.lifecycleScope.launch {
                    UnlockTvProfileCoroutine(controller, tvName, null, null, activity).run()
                }
            }
            1 -> {
                // toInt truncates, so a delay of 12.7 is sent as 12.
                val ms = (values[index] as Number).toInt()
                RemoteDialogs.sendKey(activity, controller, null, "set_audio_delay", ms)
            }
            else -> {
                val speed = (values[index] as Number).toFloat()
                RemoteDialogs.sendKey(activity, controller, null, "set_speed", 0, 0L, speed)
            }
        }
    }
}
