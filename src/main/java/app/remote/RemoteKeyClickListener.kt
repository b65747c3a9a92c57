package app.remote

import android.view.View
import j.k

internal class RemoteKeyClickListener(
    private val player: k,
    private val session: DiscoveryManager,
    private val keyIndex: Int
) : Function1<View, Unit> {

    override fun invoke(v: View) {
        // Indexes 0 to 10 each send a fixed action. Any other value, including negative or larger
        // indexes, falls through to "vol_up".
        when (keyIndex) {
            0 -> sendKey(player, session, v, action = "channel_down")
            1 -> sendKey(player, session, v, action = "channel_up")
            2 -> sendKey(player, session, v, action = "forward_30")
            3 -> sendKey(player, session, v, action = "play_pause")
            4 -> sendKey(player, session, v, action = "rewind_10")
            5 -> sendKey(player, session, v, action = "stop")
            6 -> sendKey(player, session, v, action = "back")
            7 -> sendKey(player, session, v, action = "home")
            8 -> sendKey(player, session, v, action = "menu")
            9 -> sendKey(player, session, v, action = "mute_toggle")
            10 -> sendKey(player, session, v, action = "vol_down")
            else -> sendKey(player, session, v, action = "vol_up")
        }
    }
}
