/*
 * Dispatches one of several SearchActivity operations chosen by a mode code and returns the
 * outcome as Any?. The outcome is a Boolean for modes 0, 1 and 4, the ChannelCache for mode 3, and
 * Unit for the side-effect-only modes.
 */
package app.search

import android.content.Context
import android.content.Intent
import android.view.View
import app.cast.CastDiscoveryManager
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.PlaybackState as PlayerHolder

class SearchActivityAction(
    private val activity: SearchActivity,
    private val mode: Int,
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        val act = activity
        when (mode) {
            // The preference defaults to true when it has never been stored.
            0 -> return act.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("mobile_auto_rotate_preview", true)
            1 -> {
                // This is true only if the mini view exists and is visible, a player exists, no
                // playback is pending, some channel is known from the activity or the playback
                // state, and no cast session is active.
                return act.miniView != null &&
                    act.miniView?.visibility == View.VISIBLE &&
                    PlayerHolder.player != null &&
                    !act.pendingPlayback &&
                    (act.currentChannel ?: PlayerHolder.currentChannel ?: PlayerHolder.mediaSessionHolder?.channel) != null &&
                    !CastDiscoveryManager.getInstance(act).hasActiveSession
            }
            2 -> {
                act.launchPlayerActivity()
                return Unit
            }
            3 -> return ChannelCache.getInstance(act)
            4 -> return act.focusFilterRow()
            5 -> {
                // The flag is set before the player is detached and the activity finishes.
                act.switchingPlaylist = true
                act.playerView?.player = null
                val intent = Intent(act, TvHomeActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    putExtra("extra_show_groups_root", true)
                }
                act.startActivity(intent)
                act.finish()
                // A zero transition turns off the open and close animations when switching to the
                // home screen.
                act.overridePendingTransition(0, 0)
                return Unit
            }
            6 -> {
                act.releasePlayback(true)
                return Unit
            }
            7 -> {
                act.showVoiceSearch()
                return Unit
            }
            else -> {
                act.resultsAdapter.notifyDataSetChanged()
                return Unit
            }
        }
    }
}
