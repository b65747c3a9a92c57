/*
 * Handles a tap on a cast target, using the connected and ready flags to either cast straight to
 * the current device or connect first. The media is fetched from deviceProvider at click time, and
 * the work is queued on castManager's executor.
 */
package app.cast

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class CastClickListener(
    val connected: Boolean,
    val ready: Boolean,
    val deviceProvider: () -> CastMediaRequest?,
    val activity: Activity,
    val startCallback: () -> Unit,
    val castManager: CastDiscoveryManager,
    val onCastStarted: (CastDevice) -> Unit,
    val session: CastDevice,
    val dialog: Dialog,
    val statusText: TextView,
    val castButtonRow: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A tap is ignored while connected but not ready, so the only cases left below are
        // connected and ready, or not connected.
        if (connected && !ready) return
        val media = deviceProvider()
        if (media != null && !media.streamUrl.isBlank()) {
            if (connected && ready) {
                startCallback()
                val device = castManager.currentDevice
                if (device != null) {
                    castManager.updateProgress(true)
                    castManager.currentSession = media
                    castManager.executor.execute(BackgroundTask(castManager, media, device, 2, false))
                }
                // The toast, callback and dismissal run even when currentDevice is null and
                // nothing was queued.
                Toast.makeText(activity, "Now casting " + media.title, Toast.LENGTH_SHORT).show()
                onCastStarted(session)
                dialog.dismiss()
            } else {
                statusText.setText("Connecting...")
                // Disabling the row blocks a second connect while CastRunnable runs; the callback
                // gets the row, status text and dialog.
                castButtonRow.setEnabled(false)
                startCallback()
                val callback = ChannelActionLambda(activity, session, onCastStarted, dialog, castButtonRow, statusText)
                val task = CastRunnable(castManager, session, media, callback, 0)
                castManager.executor.execute(task)
            }
        } else {
            Toast.makeText(activity, "No active stream to cast", Toast.LENGTH_SHORT).show()
        }
    }
}
