/*
 * Runs a device-code pairing. A start request supplies a handle, code, URL, poll interval and
 * lifetime, and the dialog shows the URL and code. Polls then repeat until the code is connected,
 * declined, ended or expired. On connection, the job parses the status, starts a hydrating sync,
 * dismisses the dialog and calls onPaired. Polling stops if the active profile changes.
 */
package app.settings

import android.app.AlertDialog
import android.os.SystemClock
import app.tracking.SimklClient
import app.tracking.TraktSync
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class TraktPairingJob(
    private val client: SimklClient,
    private val dialog: AlertDialog,
    private val activity: SettingsHubActivity,
    private val profileKey: String,
    private val onPaired: ActionLambda
) {
    suspend fun run() {
        try {
            val start = client.request("start", JsonObject())
            val handle = start["handle"].asString
            var interval = start["interval"].asLong
            val startedAt = SystemClock.elapsedRealtime()
            val ttlMillis = start["expiresIn"].asLong * 1_000L
            dialog.setMessage(
                "On your phone, open ${start["url"].asString} and enter ${start["code"].asString}."
            )
            // A wait starts only if the poll after it lands before expiry. With expiresIn 600 and
            // interval 5, the loop stops at 597 s elapsed because 602000 ms is not below 600000
            // ms.
            while (SystemClock.elapsedRealtime() + interval * 1_000L < startedAt + ttlMillis) {
                delay(interval * 1_000L)
                if (activity.profileManager.activeProfile != profileKey) {
                    dialog.dismiss()
                    return
                }
                val pollBody = JsonObject()
                pollBody.addProperty("handle", handle)
                val poll = client.request("poll", pollBody)
                // slow_down raises the interval to the larger of interval plus 5 and retryAfter: 5
                // with retryAfter 12 becomes 12, and without retryAfter it becomes 10. An unknown
                // or missing status ends the code.
                when (poll["status"]?.asString) {
                    "denied" -> {
                        dialog.setMessage("Trakt access was declined. Close this dialog to try again.")
                        return
                    }
                    "connected" -> {
                        // Checked again after the request, since the dialog may have closed or the
                        // profile changed during the poll.
                        if (!dialog.isShowing || activity.profileManager.activeProfile != profileKey) return
                        client.parseStatus(poll)
                        TraktSync.startSync(activity, profileKey, hydrate = true)
                        dialog.dismiss()
                        onPaired()
                        return
                    }
                    "slow_down" -> interval = maxOf(interval + 5, poll["retryAfter"]?.asLong ?: 0L)
                    "pending" -> Unit
                    else -> {
                        dialog.setMessage("This pairing code has ended. Close this dialog to request another code.")
                        return
                    }
                }
            }
            dialog.setMessage("This pairing code has ended. Close this dialog to request another code.")
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into the unavailable message below.
            throw e
        } catch (e: Exception) {
            if (dialog.isShowing) {
                dialog.setMessage("Trakt pairing is temporarily unavailable. Please try again later.")
            }
        }
    }

}
