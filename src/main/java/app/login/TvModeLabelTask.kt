/*
 * Shows the device-link dialog for a session started by the startup object, and picks the link
 * button's label by device type. A device counts as a TV when any one of three checks holds: the
 * UI mode is television, or the package manager reports the leanback or the television feature.
 * The success and failure paths both set that label and hide the login progress bar. Only the
 * failure path clears dialogOpen and reports the error in a Toast.
 */
package app.login

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import app.compat.StreamHelper
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.login.LoginActivity

/**
 * Starts a device link, sets the TV or phone label on [button], hides the
 * startup progress and shows the device-link dialog. On failure the label is
 * set and the progress hidden the same way, and the error is shown in a Toast.
 */
internal class TvModeLabelTask(
    private val activity: LoginActivity,
    private val button: Button
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val startup = activity.startupLazy.value
            val session = startup.startDeviceLink()
            val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val pm = activity.packageManager
            // A missing UiModeManager makes the first check false rather than throwing; for
            // example, a phone in normal mode with neither feature gets login_link_with_browser.
            val isTvDevice = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    pm.hasSystemFeature("android.software.leanback") ||
                    pm.hasSystemFeature("android.hardware.type.television")
            val labelRes =
                if (isTvDevice) R.string.label_action_button_tv else R.string.login_link_with_browser
            button.setText(labelRes)
            activity.findViewById<ProgressBar>(R.id.login_progress).visibility =
                View.GONE
            LoginActivity.showDeviceLinkDialog(activity, session)
        } catch (e: Exception) {
            // The label check is repeated here because startDeviceLink can throw before the
            // success path has set the label.
            val uiModeManager =
                activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val pm = activity.packageManager
            val isTvDevice = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    pm.hasSystemFeature("android.software.leanback") ||
                    pm.hasSystemFeature("android.hardware.type.television")
            val labelRes =
                if (isTvDevice) R.string.label_action_button_tv else R.string.login_link_with_browser
            button.setText(labelRes)
            activity.findViewById<ProgressBar>(R.id.login_progress).visibility =
                View.GONE
            activity.dialogOpen = false
            Toast.makeText(activity, StreamHelper.describeError(activity, e), Toast.LENGTH_LONG)
                .show()
        }
    }
}
