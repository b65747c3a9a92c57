/*
 * Verifies a typed PIN in the prompt's lifecycle scope. On success it sets a ten-minute unlock
 * deadline and finishes with RESULT_OK. Otherwise it shows an error and allows another try.
 */
package app.dialog

import android.app.Activity
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.ui.parental.PinPromptActivity

/** Submits the entered PIN; on success the prompt finishes with the authorised result. */
class PinVerifyAction(
    private val inProgress: Ref.BooleanRef,
    private val activity: PinPromptActivity,
    private val prefs: ParentalPinStore,
    private val errorView: TextView,
) : (String) -> Unit {
    override fun invoke(pin: String) {
        // The shared flag drops new submissions while a check is still running.
        if (inProgress.element) return
        inProgress.element = true
        activity.lifecycleScope.launch {
            // A thrown error becomes a failed result, and getOrDefault(false) treats it as a wrong
            // PIN.
            val checked = runCatching { prefs.verifyPinAsync(pin) }
            if (activity.isFinishing || activity.isDestroyed) return@launch
            if (checked.getOrDefault(false)) {
                // Unlock for the next 10 minutes.
                IptvSettings.lastRefreshMillis = SystemClock.elapsedRealtime() + 600_000
                // Both fields get the same deadline, so elapsedRealtime 1,000,000 gives 1,600,000
                // for each.
                IptvSettings.lastWriteMillis = IptvSettings.lastRefreshMillis
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            } else {
                val lockSeconds = prefs.remainingLockSeconds()
                // The message is picked in this order: the exception's message, then the lockout
                // countdown, then the generic incorrect-PIN string.
                errorView.text = if (checked.isFailure) {
                    checked.exceptionOrNull()?.message ?: "PIN service unavailable. Sync and try again."
                } else if (lockSeconds > 0) {
                    "Try again in ${lockSeconds}s"
                } else {
                    activity.getString(R.string.pin_incorrect)
                }
                errorView.visibility = View.VISIBLE
            }
            // The flag is cleared only after the result is shown, and it is not cleared when the
            // activity is finishing.
            inProgress.element = false
        }
    }
}
