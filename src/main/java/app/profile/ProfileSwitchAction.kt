/*
 * Starts a profile switch when invoked and ignores further calls while `busy` is set. It locks the
 * dialog, shows the busy overlay, highlights the chosen tile with the accent color, and dims the
 * other settings tiles, every profile tile and any view held in `settingsRef`. The rest of the
 * switch runs in a `RestrictedSectionScreen` coroutine launched on the activity's lifecycle scope,
 * which receives the same `busy` and `onDone` boxes.
 */
package app.profile

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.host.HostActivity
import app.kotlin.AppHelpers
import app.ui.AppearanceHelper
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileRepository

class ProfileSwitchAction(
    private val busy: BooleanRef,
    private val dialog: Dialog,
    private val busyText: TextView,
    private val profileName: String,
    private val busyOverlay: FrameLayout,
    private val selectedBackground: GradientDrawable,
    private val context: HostActivity,
    private val selectedText: TextView,
    private val settingsTiles: ArrayList<View>,
    private val tiles: ArrayList<View>,
    private val settingsRef: ObjectRef<View?>,
    private val scale: Float,
    private val selectedTile: LinearLayout,
    private val repository: ProfileRepository,
    private val onDone: BooleanRef,
    private val onComplete: () -> Unit,
    private val onNavigate: (String) -> Unit,
    private val profileStore: ParentalControl,
    private val section: String?,
    private val container: InputBlockingLayout,
) : () -> Unit {
    override fun invoke() {
        // The check and the set both happen on one thread before any suspension, so taps that
        // follow do nothing until some holder of `busy` clears it.
        if (busy.element) return
        busy.element = true
        // Back and outside touches cannot dismiss the dialog while the switch is running.
        dialog.setCancelable(false)
        busyText.text = "Switching to $profileName..."
        busyOverlay.visibility = View.VISIBLE
        selectedBackground.setStroke(AppHelpers.scaleToPixels(scale, 4), AppearanceHelper.resolveColorWithFallback(context, R.attr.themeAccent, Color.parseColor("#38BDF8")))
        selectedText.setTextColor(AppearanceHelper.resolveColorWithFallback(context, R.attr.themeAccent, Color.parseColor("#38BDF8")))
        selectedText.setTypeface(null, Typeface.BOLD)
        for (tile in settingsTiles) {
            // Identity comparison (`!==`) leaves only the chosen tile at full opacity.
            if (tile !== selectedTile) tile.alpha = 0.35f
        }
        for (tile in tiles) {
            tile.alpha = 0.25f
        }
        // Read once into a local so the null check and the write use the same value.
        val focused = settingsRef.element
        if (focused != null) {
            focused.alpha = 0.25f
        }
        // `lifecycleScope` cancels this coroutine when the activity is destroyed.
        context.lifecycleScope.launch(block = RestrictedSectionScreen(profileName, repository, onDone, dialog, onComplete, onNavigate, busy, profileStore, context, section, container, scale))
    }
}
