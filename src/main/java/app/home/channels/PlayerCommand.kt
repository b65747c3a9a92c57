/*
 * Fixed Function0 instances whose kind chooses what each invoke does. Two kinds stop the shared
 * PlaybackState player, one reports whether it is playing, one returns the player, and the others
 * return Unit or 0L. Results are typed Any?, so callers must cast them.
 */
package app.home.channels

import androidx.media3.common.Player
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.util.PlaybackState

class PlayerCommand : Lambda<Any?>, Function0<Any?> {
    @JvmField
    val kind: Int

    constructor(arity: Int, kind: Int) : super(arity) {
        this.kind = kind
    }

    override fun invoke(): Any? {
        return when (kind) {
            0 -> Unit
            1 -> Unit
            2 -> {
                val player: Player? = PlaybackState.player
                if (player != null) {
                    // Play-when-ready is turned off before stop and clear, which leaves the player
                    // idle with no items. With no player, nothing happens.
                    player.setPlayWhenReady(false)
                    player.stop()
                    player.clearMediaItems()
                }
                Unit
            }
            3 -> {
                val player: Player? = PlaybackState.player
                if (player != null) {
                    player.setPlayWhenReady(false)
                    player.stop()
                    player.clearMediaItems()
                }
                Unit
            }
            4 -> Unit
            5 -> {
                val player: Player? = PlaybackState.player
                // Returns false when there is no player.
                player != null && player.isPlaying
            }
            6 -> {
                // Returns null when no player is set.
                PlaybackState.player
            }
            else -> 0L
        }
    }

    companion object {
        /**
         * Every instance passes arity 0 to Lambda, which matches Function0.
         */
        @JvmField
        val stopNothing = PlayerCommand(0, 0)

        @JvmField
        val noOpSecond = PlayerCommand(0, 1)

        @JvmField
        val stopPlayerFirst = PlayerCommand(0, 2)

        @JvmField
        val stopPlayerSecond = PlayerCommand(0, 3)

        @JvmField
        val noOpFourth = PlayerCommand(0, 4)

        @JvmField
        val isPlayingQuery = PlayerCommand(0, 5)

        @JvmField
        val playerGetter = PlayerCommand(0, 6)

        /**
         * Kind 7 matches no branch, so invoke returns 0L.
         */
        @JvmField
        val noOpEighth = PlayerCommand(0, 7)
    }
}
