/*
 * Defines five shared no-argument functions over PlaybackState, picked by actionId: a check that a
 * non-blank stream URL is stored, two that return an empty map, one that stops the player, and one
 * returning SystemClock.elapsedRealtime().
 */
package app.search

import android.os.SystemClock
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.util.PlaybackState

class PlayerStateLambda(
    arity: Int,
    val actionId: Int
) : Lambda<Any>(arity), () -> Any {

    override fun invoke(): Any = when (actionId) {
        0 -> {
            val url = PlaybackState.streamUrl
            !(url == null || url.isBlank())
        }
        1 -> emptyMap<Any, Any>()
        // When no player exists, stopping does nothing, and it returns Unit either way.
        2 -> {
            val player = PlaybackState.player
            if (player != null) {
                player.setPlayWhenReady(false)
                player.stop()
                player.clearMediaItems()
            }
            Unit
        }
        3 -> emptyMap<Any, Any>()
        else -> SystemClock.elapsedRealtime()
    }

    companion object {
        val HAS_URL = PlayerStateLambda(0, 0)
        val EMPTY_DEFAULT = PlayerStateLambda(0, 1)
        val STOP_PLAYBACK = PlayerStateLambda(0, 2)
        val EMPTY_MAP = PlayerStateLambda(0, 3)
        val ELAPSED_REALTIME = PlayerStateLambda(0, 4)
    }
}
