/*
 * Clears a channel's EPG selection by passing null, shows a toast, then runs onSaved before
 * closing the dialog.
 */
package app.organiser

import android.app.Activity
import android.app.Dialog
import android.widget.Toast
import tv.mitalin.iptv.data.model.Channel

suspend fun resetEpg(activity: Activity, channel: Channel, onSaved: () -> Unit, dialog: Dialog) {
    EpgAssignDialogs.applyEpgSelection(activity, channel, null)
    Toast.makeText(activity, "Reset to automatic EPG", Toast.LENGTH_SHORT).show()
    // The dialog is still open while onSaved runs.
    onSaved()
    dialog.dismiss()
}
