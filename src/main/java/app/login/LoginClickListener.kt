/*
 * One click handler serves three login buttons, chosen by variant. Variant 0 shows a disclaimer, 1
 * submits credentials, and any other starts the device-link flow.
 */
package app.login

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.login.LoginActivity

class LoginClickListener(
    val activity: LoginActivity,
    val variant: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (variant) {
            0 -> activity.stateLazy.value.showDisclaimer()
            1 -> activity.submitCredentials()

            else -> {
                // dialogOpen is set before the task launches. Further clicks do nothing until
                // something clears it.
                if (!activity.dialogOpen) {
                    activity.dialogOpen = true

                    val button = activity.findViewById<Button>(R.id.login_device_link_button)

                    button.setText(R.string.login_loading)

                    activity.findViewById<ProgressBar>(R.id.login_progress).visibility = View.VISIBLE

                    // The task runs in the activity's lifecycle scope, so it is cancelled when the
                    // activity is destroyed.
                    activity.lifecycleScope.launch(block = TvModeLabelTask(activity, button))
                }
            }
        }
    }
}
