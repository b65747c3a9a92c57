/*
 * Handles a click on a profile tile. Clicks are ignored once a switch is flagged, and the dialog
 * just closes when the tile is the current profile. Otherwise it builds a ProfileSwitchAction from
 * the views and shared refs it holds. That action runs at once when no PIN is needed; otherwise it
 * is handed to ParentalGate's PIN dialog, together with a callback that refocuses pinLayout.
 */
package app.profile

import android.app.Dialog
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.ParentalGate
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.ProfileRepository

internal class PinGuardClickListener(
    private val switchedProfile: Ref.BooleanRef,
    private val currentId: String,
    private val targetId: String,
    private val dialog: Dialog,
    private val profiles: ParentalControl,
    private val parentalPolicy: ParentalPolicy,
    private val activity: HostActivity,
    private val nameLabel: TextView,
    private val container: FrameLayout,
    private val border: GradientDrawable,
    private val subtitleLabel: TextView,
    private val items: ArrayList<View>,
    private val options: ArrayList<View>,
    private val selectedRef: Ref.ObjectRef<View?>,
    private val strokeWidth: Float,
    private val row: LinearLayout,
    private val settings: ProfileRepository,
    private val sessionFlag: Ref.BooleanRef,
    private val onAvatarUpdated: () -> Unit,
    private val callback: (String) -> Unit,
    private val profileName: String?,
    private val profile: InputBlockingLayout,
    private val pinLayout: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (switchedProfile.element) return
        // Picking the profile already in use is a plain close, with no switch and no PIN.
        if (currentId == targetId) {
            dialog.dismiss()
            return
        }
        // Built before the policy check, so the same object can either run directly or be handed
        // to the PIN dialog.
        val action = ProfileSwitchAction(
            switchedProfile,
            dialog,
            nameLabel,
            currentId,
            container,
            border,
            activity,
            subtitleLabel,
            items,
            options,
            selectedRef,
            strokeWidth,
            row,
            settings,
            sessionFlag,
            onAvatarUpdated,
            callback,
            profiles,
            profileName,
            profile
        )
        val currentPolicy = profiles.loadPolicy(currentId)
        // A PIN is needed if the given policy sets pinExit, the loaded policy of the current
        // profile sets pinEnter, or settings access is denied; for example, pinExit false with
        // pinEnter true gives true.
        val needsPinCheck = parentalPolicy.pinExit || currentPolicy.pinEnter || !parentalPolicy.canAccessSettings
        // While elapsedRealtime is below IptvSettings.lastWriteMillis, the action runs without a
        // PIN even when one is needed.
        if (!needsPinCheck || SystemClock.elapsedRealtime() < IptvSettings.lastWriteMillis) {
            action.invoke()
            return
        }
        ParentalGate.showPinDialog(activity, action, { pinLayout.requestFocus() })
    }
}
