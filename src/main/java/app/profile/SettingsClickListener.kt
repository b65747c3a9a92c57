/*
 * Opens CharacterPickerScreen for profileId on click. A PIN is asked for only when that profile is
 * not the current one. The screen object is built first and is then either invoked directly or
 * handed to ParentalGate's PIN dialog, along with a callback that refocuses label.
 */
package app.profile

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import app.dialog.ParentalGate
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.ProfileAvatarStore

internal class SettingsClickListener(
    private val profileId: String,
    private val currentId: String,
    private val policy: ParentalPolicy,
    private val targetPolicy: ParentalPolicy,
    private val activity: HostActivity,
    private val selectedRef: Ref.ObjectRef<Any?>,
    private val profile: InputBlockingLayout,
    private val settings: ProfileAvatarStore,
    private val strokeWidth: Float,
    private val sessionFlag: Ref.BooleanRef,
    private val onAvatarUpdated: () -> Unit,
    private val label: TextView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val runSettings = CharacterPickerScreen(
            profileId,
            selectedRef,
            profile,
            activity,
            settings,
            strokeWidth,
            sessionFlag,
            onAvatarUpdated
        )
        val isCrossProfile = profileId != currentId
        // A click on the current profile never needs a PIN. For another profile, a PIN is needed
        // if policy denies settings access or the target's policy sets pinEnter.
        val requirePinForTarget = isCrossProfile && (!policy.canAccessSettings || targetPolicy.pinEnter)
        // This is the same time window as the profile switch: while it holds, the PIN is skipped.
        val settingsGuardActive = SystemClock.elapsedRealtime() < IptvSettings.lastWriteMillis
        if (!requirePinForTarget || settingsGuardActive) {
            runSettings()
            return
        }
        ParentalGate.showPinDialog(activity, runSettings, { label.requestFocus() })
    }
}
