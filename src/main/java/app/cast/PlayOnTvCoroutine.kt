package app.cast

import android.app.Activity
import android.app.Dialog
import android.widget.Toast
import app.remote.PlayMediaRequest
import app.remote.RemoteDialogs

/** Resolves a play request and sends it to the TV, or reports that nothing was selected. */
suspend fun playSelectionOnTv(
    resolveRequest: suspend () -> PlayMediaRequest?,
    activity: Activity,
    dialog: Dialog,
    hostActivity: androidx.appcompat.app.AppCompatActivity,
    onFinished: () -> Unit,
) {
    val playRequest = resolveRequest()
    // A null request keeps the dialog open. Only a resolved request closes it before playback
    // starts.
    if (playRequest == null) {
        Toast.makeText(activity, "Nothing selected to play on TV.", Toast.LENGTH_SHORT).show()
        return
    }
    dialog.dismiss()
    RemoteDialogs.playOnTv(hostActivity, playRequest, onFinished)
}
