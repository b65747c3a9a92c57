/*
 * Asks the startup object for a device link. On success it swaps the progress spinner for the QR
 * image and binds the link into the dialog. On any exception it hides the spinner, still shows the
 * QR image slot, reveals and focuses the retry button, and toasts the message built by
 * StreamHelper.describeError.
 */
package app.login

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import app.compat.StreamHelper
import tv.mitalin.iptv.ui.login.LoginActivity

suspend fun LoginActivity.startDeviceLinkFromDialog(
    proStatus: ProgressBar,
    qrCodeImage: ImageView,
    dialog: Dialog,
    statusText: Button
) {
    try {
        val link = startupLazy.value.startDeviceLink()
        proStatus.visibility = View.GONE
        qrCodeImage.visibility = View.VISIBLE
        bindLinkCodeDialog(dialog, link)
    } catch (e: Exception) {
        proStatus.visibility = View.GONE
        qrCodeImage.visibility = View.VISIBLE
        statusText.visibility = View.VISIBLE
        statusText.requestFocus()
        Toast.makeText(this@startDeviceLinkFromDialog, StreamHelper.describeError(this@startDeviceLinkFromDialog, e), Toast.LENGTH_SHORT).show()
    }
}
