/*
 * Handles the button of three settings dialogs with one listener, and each public constructor
 * fixes a kind code that picks the behaviour. Kind 0 deletes the account after a password check,
 * kind 1 starts a device link verification job, and kind 2 opens a link URL. The untyped payload
 * and data fields are cast back in onClick by that code, so each constructor and its branch must
 * stay paired.
 */
package app.settings

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.DeviceLink
import tv.mitalin.iptv.data.MitalinSession
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class AccountDialogClickListener private constructor(
    private val kind: Int,
    private val activity: SettingsHubActivity,
    private val payload: Any?,
    private val data: Any?,
) : DialogInterface.OnClickListener {
    constructor(passwordInput: EditText, activity: SettingsHubActivity, account: MitalinSession) :
        this(0, activity, passwordInput, account)

    constructor(activity: SettingsHubActivity, account: MitalinSession, item: DeviceLink) :
        this(1, activity, item, account)

    constructor(activity: SettingsHubActivity, url: String, code: String) :
        this(2, activity, url, code)

    /**
     * The button index is ignored, so every branch acts the same whichever dialog button fired it.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                val input = payload as EditText
                val account = data as MitalinSession
                val password = input.text.toString().trim()
                // A password made only of spaces trims to empty, so it shows the toast and no
                // delete is launched.
                if (password.isEmpty()) {
                    Toast.makeText(activity, "Password is required to delete account", Toast.LENGTH_LONG).show()
                } else {
                    // The delete runs in the activity's lifecycle scope, so it is cancelled if the
                    // activity is destroyed first.
                    activity.lifecycleScope.launch { deleteAccount(activity, account, password) }
                }
            }
            1 -> {
                val account = data as MitalinSession
                val item = payload as DeviceLink
                activity.lifecycleScope.launch { LinkVerificationJob(account, item, activity).invokeSuspend() }
            }
            else -> {
                val url = payload as String
                try {
                    // If no app can open the URL, startActivity throws and the toast shows the
                    // code for entry by hand instead.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    Toast.makeText(activity, "Visit streamhub.example/link and enter " + (data as String), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
