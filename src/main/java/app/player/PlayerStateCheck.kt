/*
 * Boolean check on a weakly held PlayerActivity: it returns false once the activity is gone,
 * otherwise kind 0 asks canRetryPlayback and any other kind needs a non-blank channelId.
 */
package app.player

import java.lang.ref.WeakReference
import tv.mitalin.iptv.ui.player.PlayerActivity

class PlayerStateCheck(private val ref: WeakReference<*>, private val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean {
        val activity = ref.get() as PlayerActivity? ?: return false
        return when (kind) {
            0 -> activity.canRetryPlayback()
            else -> !activity.channelId.isNullOrBlank()
        }
    }
}
