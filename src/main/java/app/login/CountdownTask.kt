/*
 * Runs a once-per-second countdown beside a device link code, writing the time left as mm:ss until
 * the dialog closes, the coroutine is cancelled or the deadline passes. On expiry it shows the
 * expired text, dims the QR image to a quarter opacity, reveals and focuses the retry button, and
 * cancels the activity's poll job.
 */
package app.login

import android.app.Dialog
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.login.LoginActivity

suspend fun CoroutineScope.startLinkCodeCountdown(
    dialog: Dialog,
    expiresAtElapsedMs: Long,
    codeStatus: TextView,
    catalog: LoginActivity,
    qrCodeImage: ImageView,
    statusText: Button
) {
    while (isActive && dialog.isShowing) {
        // The deadline is compared against elapsed realtime, so expiresAtElapsedMs must come from
        // the same clock, and changing the wall clock does not move it.
        val remainingMs = expiresAtElapsedMs - SystemClock.elapsedRealtime()
        if (remainingMs <= 0L) {
            codeStatus.text = catalog.getString(R.string.account_link_code_expired)
            qrCodeImage.alpha = .25f
            statusText.visibility = View.VISIBLE
            statusText.requestFocus()
            catalog.pollJob?.cancel()
            return
        }
        // Integer division truncates, so 125,900 ms gives 125 s, which is 2 minutes and 5 seconds
        // and is shown as 02:05.
        val remainingSeconds = (remainingMs / 1000L).coerceAtLeast(0L)
        val minutes = remainingSeconds / 60L
        val seconds = remainingSeconds % 60L
        codeStatus.text = catalog.getString(
            R.string.account_link_code_countdown,
            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        )
        delay(1000L)
    }
}
