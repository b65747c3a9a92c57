/*
 * Click handler for one remote button. Its fixed key index picks the action string that
 * RemoteDialogs.sendKey sends, and the clicked view is passed along with it.
 */
package app.remote

import android.view.View
import androidx.appcompat.app.AppCompatActivity

internal class RemoteKeyClickListener(
    private val player: AppCompatActivity,
    private val session: DiscoveryManager,
    private val keyIndex: Int
) : Function1<View, Unit> {

    override fun invoke(v: View) {
        // Indices 0 to 10 map to fixed actions. Any other value, including negatives, falls into
        // else and sends vol_up, so a new key needs its own branch before else.
        when (keyIndex) {
            0 -> RemoteDialogs.sendKey(player, session, v, action = "channel_down")
            1 -> RemoteDialogs.sendKey(player, session, v, action = "channel_up")
            2 -> RemoteDialogs.sendKey(player, session, v, action = "forward_30")
            3 -> RemoteDialogs.sendKey(player, session, v, action = "play_pause")
            4 -> RemoteDialogs.sendKey(player, session, v, action = "rewind_10")
            5 -> RemoteDialogs.sendKey(player, session, v, action = "stop")
            6 -> RemoteDialogs.sendKey(player, session, v, action = "back")
            7 -> RemoteDialogs.sendKey(player, session, v, action = "home")
            8 -> RemoteDialogs.sendKey(player, session, v, action = "menu")
            9 -> RemoteDialogs.sendKey(player, session, v, action = "mute_toggle")
            10 -> RemoteDialogs.sendKey(player, session, v, action = "vol_down")
            else -> RemoteDialogs.sendKey(player, session, v, action = "vol_up")
        }
    }
}
