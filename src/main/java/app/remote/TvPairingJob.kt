/*
 * Finishes TV pairing on the IO dispatcher, then updates the UI only if the activity is neither
 * finishing nor destroyed. Success dismisses the dialog, shows a toast and runs onPaired; failure
 * re-enables the pair button and shows the result's message.
 */
package app.remote

import android.app.Dialog
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.tracking.UiActionTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DiscoveryManager.pairTv(
    settings: DiscoveredTvTarget,
    challengeId: String,
    pin: String,
    activity: androidx.appcompat.app.AppCompatActivity,
    dialog: Dialog,
    pairButton: TextView,
    status: TextView,
    onPaired: UiActionTask,
) {
    // Captured because inside the withContext block `this` would refer to the CoroutineScope, not
    // this DiscoveryManager.
    val owner = this
    // Pairing runs off the main thread; the UI is only touched afterwards.
    val result = withContext(Dispatchers.IO) {
        completePairing(owner, settings, challengeId, pin)
    }
    activity.run {
        if (isFinishing || isDestroyed) return@run
        if (result.ok) {
            dialog.dismiss()
            Toast.makeText(
                this,
                "Paired with ${result.deviceName}",
                Toast.LENGTH_SHORT
            ).show()
            onPaired()
        } else {
            pairButton.run {
                // Lets the user retry.
                isEnabled = true
                setText("Pair TV")
            }
            status.run {
                setText(result.message)
                visibility = View.VISIBLE
            }
        }
    }
}
