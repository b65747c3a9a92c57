/*
 * Fetches a device-link code from the account API and shows a dialog that lets the user finish the
 * deletion or open the approval page in a browser. The positive button gets the whole link and the
 * session. The neutral button gets only the approval URL and the displayed code.
 */
package app.settings

import android.app.AlertDialog
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.MitalinSession
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Starts the device-link verification for account deletion and shows the confirmation dialog. */
class AccountDeletionJob(
    private val hub: SettingsHubActivity,
    private val deletionToken: MitalinSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val link = try {
            AccountApiClient().startDeviceLink()
        } catch (e: Exception) {
            // On any exception no dialog appears: the exception message is toasted, or fallback
            // text if the message is null, and the job ends.
            Toast.makeText(hub, e.message ?: "Could not start verification code", Toast.LENGTH_LONG).show()
            return
        }
        val display = link.code.let {
            // A six-character code is split for readability, e.g. ABC123 becomes ABC-123; codes of
            // any other length are shown unchanged.
            if (it.length == 6) "${it.substring(0, 3)}-${it.substring(3)}" else it
        }
        // A blank server URL falls back to a built-in link that carries the raw, unsplit code.
        val approvalUrl = link.url.takeIf { it.isNotBlank() } ?: "https://streaming.example/link?code=${link.code}"
        AlertDialog.Builder(hub)
            .setTitle("Confirm Account Deletion")
            .setMessage(
                "To verify account deletion (including when CAPTCHA protection is active):\n\n" +
                    "1. Visit streaming.example/link on your phone or browser and enter code: $display\n" +
                    "2. Once approved, tap \"Complete Deletion\" below."
            )
            .setPositiveButton("Complete Deletion", AccountDialogClickListener(hub, deletionToken, link))
            .setNeutralButton("Open Browser", AccountDialogClickListener(hub, approvalUrl, display))
            .setNegativeButton("Cancel", null)
            .show()
    }
}
