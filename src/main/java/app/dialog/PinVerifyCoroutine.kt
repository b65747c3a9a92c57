package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.widget.TextView
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.checkAccountPin
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalPinStore

/** Checks [pin] on the I/O dispatcher and updates the PIN dialog with the outcome:
 *  - accepted -> opens a ten-minute unlock window for the active profile, closes the dialog
 *    and runs [onCancel]
 *  - failed   -> shows the error message
 *  - rejected -> shows the lock countdown or a wrong-PIN message */
internal suspend fun verifyPinCoroutine(dialog: Dialog, activity: HostActivity, unlocked: Ref.BooleanRef, cancelled: Ref.BooleanRef, onCancel: () -> Any?, pinInput: TextView, pinStore: ParentalPinStore, pin: String, remoteGate: Boolean) {
        // A thrown check, other than cancellation, becomes a failure result and does not propagate out of this function.
        val r = runCatching {
            withContext(Dispatchers.IO) { checkAccountPin(pinStore, pin, remoteGate) }
        }
        r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        val failed = r.isFailure
        val ok = if (!failed) r.getOrThrow() else false
        // Results that arrive after the dialog closed or the activity ended are dropped.
        if (dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
            unlocked.element = false
            if (ok) {
                cancelled.element = true
                // The window ends 600000 ms (10 minutes) from now on the elapsed-realtime clock,
                // which wall-clock changes do not move.
                IptvSettings.lastRefreshMillis = SystemClock.elapsedRealtime() + 600000L
                // Both fields hold the same deadline. checkAccess reads lastWriteMillis for the
                // profile check and lastRefreshMillis for unrated content.
                IptvSettings.lastWriteMillis = IptvSettings.lastRefreshMillis
                // Ties the window to the active profile, and a null setting falls back to Default.
                IptvSettings.lastSourceTag = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
                dialog.dismiss()
                onCancel.invoke()
            } else if (failed) {
                // The exception message is shown as is, with a fallback for exceptions that carry
                // none.
                pinInput.text = r.exceptionOrNull()?.message ?: "PIN service unavailable. Sync and try again."
            } else {
                pinInput.text = if (pinStore.remainingLockSeconds() > 0L) "Try again in ${pinStore.remainingLockSeconds()}s" else "Incorrect PIN, try again"
            }
        }
    }
