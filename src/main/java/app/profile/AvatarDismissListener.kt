/*
 * Handles the dialog's dismissal: unless a profile switch already happened or the activity is
 * ending, it returns focus to the given view and reports an avatar change made during the dialog.
 */
package app.profile

import android.content.DialogInterface
import android.view.View
import app.host.HostActivity
import kotlin.jvm.internal.Ref

internal class AvatarDismissListener(
    private val switchedProfile: Ref.BooleanRef,
    private val activity: HostActivity,
    private val focusTarget: View?,
    private val avatarChangedInSession: Ref.BooleanRef,
    private val onAvatarUpdated: () -> Unit
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // Both refs are shared mutable flags, so values set by other listeners are read at dismiss
        // time.
        if (switchedProfile.element || activity.isFinishing || activity.isDestroyed) return
        focusTarget?.takeIf { it.isAttachedToWindow && it.visibility == View.VISIBLE }?.requestFocus()
        if (avatarChangedInSession.element) onAvatarUpdated()
    }
}
