package app.remote

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.tracking.UiActionTask

/**
 * A row of the TV picker. The argument order picks the behaviour: a paired TV becomes the target
 * and the picker closes; another TV is asked for a pairing code.
 */
class TargetClickListener private constructor(
    private val paired: Boolean,
    private val manager: DiscoveryManager,
    private val target: DiscoveredTvTarget,
    private val dialog: Dialog,
    private val onChosen: UiActionTask,
    private val activity: AppCompatActivity,
) : View.OnClickListener {

    constructor(manager: DiscoveryManager, target: DiscoveredTvTarget, dialog: Dialog, onChosen: UiActionTask, activity: AppCompatActivity) :
        this(true, manager, target, dialog, onChosen, activity)

    constructor(target: DiscoveredTvTarget, activity: AppCompatActivity, manager: DiscoveryManager, dialog: Dialog, onChosen: UiActionTask) :
        this(false, manager, target, dialog, onChosen, activity)

    override fun onClick(v: View) {
        if (paired) {
            manager.selectTarget(target)
            dialog.dismiss()
            onChosen()
        } else {
            RemoteDialogs.startPairing(activity, target, dialog, onChosen)
        }
    }
}
