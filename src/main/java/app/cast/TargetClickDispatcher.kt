/*
 * Maps an integer action code to one small click behaviour on a single target object, so one
 * listener class serves many views. The target is cast to the type its code expects only when
 * clicked, so a code paired with the wrong target fails then with a ClassCastException. Codes 12
 * and 22, and any value outside 0 to 23, fall to the else branch, which treats the target as an
 * AppCompatActivity.
 */
package app.cast

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.playlists.PlaylistController
import app.remote.DiscoveryManager
import app.search.SearchResultsAdapter
import app.server.browse.ServerViewHolder
import app.settings.BackAwareDialog
import app.settings.BackKeyDialog
import app.settings.DismissingDialog
import app.settings.ResponsiveDialog
import app.settings.Action
import app.sports.hub.AboutTextView
import app.sports.hub.KeyFilterDialog
import app.tracking.DispatchLambda2
import app.tracking.UiActionTask
import app.ui.NavTab
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.PlaybackState

class TargetClickDispatcher(val action: Int, val target: Any?) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val manualRow = target as LinearLayout
                // Only VISIBLE turns into GONE; both INVISIBLE and GONE become VISIBLE.
                manualRow.visibility = if (manualRow.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            1 -> (target as DiscoveryManager).connect()
            2 -> {
                val controller = target as PlaylistController
                // The controller's primary field must hold a Dialog; the dismiss is skipped if it
                // is already hidden.
                val dialog = controller.primary as Dialog
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            3 -> (target as AddonSettingsActivity).saveSettings()
            4 -> (target as NavTab).onClick()
            5 -> FullscreenGuideOverlay.handleClick(target as FullscreenGuideOverlay)
            6 -> (target as Activity).finish()
            7 -> (target as () -> Any?).invoke()
            8 -> (target as UiActionTask).invoke()
            9 -> (target as DispatchLambda2).invoke()
            10 -> {
                val button = target as ImageView
                // The player is read on each click, so the button follows whichever player is
                // current; with no player, the tap does nothing and the icon stays as it is.
                val player = PlaybackState.player
                if (player != null) {
                    // toggle playback and swap the play/pause icon
                    if (player.isPlaying) {
                        player.pause()
                        button.setImageResource(R.drawable.ic_play)
                    } else {
                        player.play()
                        button.setImageResource(R.drawable.ic_pause)
                    }
                }
            }
            11 -> (target as EditText).setText("")
            13 -> (target as DispatchLambda2).invoke()
            14 -> {
                val holder = target as ServerViewHolder
                val enabledSwitch = holder.enabledSwitch
                // Setting isChecked to a new value calls any change listener on the switch, as a
                // user toggle would.
                enabledSwitch.isChecked = !enabledSwitch.isChecked
            }
            15 -> (target as BackAwareDialog).dismiss()
            // Codes 16 and 17 run the same dismissal, as do codes 9 and 13 above.
            16 -> (target as DismissingDialog).dismiss()
            17 -> (target as DismissingDialog).dismiss()
            18 -> (target as BackKeyDialog).dismiss()
            19 -> (target as ResponsiveDialog).dismiss()
            20 -> (target as SettingsHubActivity).goBack()
            21 -> (target as Action).onClick()
            23 -> (target as KeyFilterDialog).dismiss()
            else -> {
                val activity = target as AppCompatActivity
                // finish when there is no back dispatcher to hand the press to
                activity.onBackPressedDispatcher?.onBackPressed() ?: activity.finish()
            }
        }
    }
}
