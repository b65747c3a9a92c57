package app.remote

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.tracking.DispatchLambda
import app.ui.DialogHelper

/** Long press on a paired TV in the picker: offers to unpair it. */
class LongClickHandler(
    private val activity: AppCompatActivity,
    private val target: DiscoveredTvTarget,
    private val manager: DiscoveryManager,
    private val kind: Int,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        DialogHelper.showChoiceDialog(activity, target.name, listOf("Unpair TV", "Cancel"), -1, v, DispatchLambda(manager, 1, target))
        return true
    }
}
