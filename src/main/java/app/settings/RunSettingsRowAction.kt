/*
 * Zero-argument callback that runs a settings row's action for a key. Kinds 0 and 1 run it at
 * once, and any other kind first opens the parental PIN dialog and runs the action from that
 * dialog's callback.
 */
package app.settings

import app.dialog.ParentalGate
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class RunSettingsRowAction(
    private val activity: SettingsHubActivity,
    private val key: String,
    private val row: ActionCallback,
    private val kind: Int,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        when (kind) {0 -> SettingsHubActivity.performRowAction(
                activity,
                key,
                row,
                )
            1 -> SettingsHubActivity.performRowAction(
                activity,
                key,
                row,
                )
            else -> ParentalGate.showPinDialog(activity) {
                // Runs from inside the dialog's callback, not when invoke is called.
                SettingsHubActivity.performRowAction(
                    activity,
                    key,
                    row,
                )
            }
        }
    }
}
