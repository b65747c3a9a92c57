/*
 * Runnable that attaches the given PlayerView to the activity's shared player; both variant values
 * lead to the same call.
 */
package app.search

import androidx.media3.ui.PlayerView
import tv.mitalin.iptv.ui.search.SearchActivity

class PlayerViewRunnable(
    private val activity: SearchActivity,
    private val playerView: PlayerView,
    private val _variant: Int,
) : Runnable {

    override fun run() {
        when (_variant) {
            0 -> activity.attachSharedPlayer(playerView)
            else -> activity.attachSharedPlayer(playerView)
        }
    }
}
