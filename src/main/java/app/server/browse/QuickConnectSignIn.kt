/*
 * Signs in to a media server with Quick Connect from a coroutine, reporting progress in the
 * dialog's status text. It checks that the feature is enabled, starts a session whose code is
 * shown to the user, then polls every 2.5 seconds for up to five minutes until the code is
 * approved. Once approved, it authenticates with the session's csrf and secret, fetches libraries
 * on the IO dispatcher, saves the server, refreshes the list and dismisses the dialog. Each
 * failure path puts a message in the status text, and most paths also show the connect button
 * again.
 */
package app.server.browse

import android.app.Dialog
import android.view.View
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.server.ServerManagerActivity

/** Jellyfin Quick Connect sign-in: start a session, poll for approval, then authenticate. */
internal suspend fun ServerManagerActivity.quickConnectSignIn(
    serverUrl: String,
    dlg: Dialog,
    statusText: TextView,
    customServerInput: TextView,
    editConfig: MediaServerConfig?,
    customConnect: TextView,
    fromPasswordField: Boolean,
    qcCode: TextView,
) {
    val qcEnabled = jellyfinEmbyClient.isQuickConnectEnabled(serverUrl)
    // Each await can outlast the dialog, so returning when it is closed avoids writing to views
    // the user has dismissed.
    if (!dlg.isShowing) return
    if (!qcEnabled) {
        statusText.text = "Quick Connect is disabled on this server " +
            "(enable it in Jellyfin Dashboard -> General), or tap Use Password."
        customServerInput.requestFocus()
        return
    }
    val started = jellyfinEmbyClient.initiateQuickConnect(serverUrl, editConfig?.id)
    if (!dlg.isShowing) return
    val session = started.getOrNull()
    if (session == null) {
        statusText.text = started.exceptionOrNull()?.message ?: "Could not start Quick Connect."
        customConnect.visibility = View.VISIBLE
        if (fromPasswordField) customServerInput.requestFocus()
        return
    }
    val (csrf, qc) = session
    qcCode.text = qc.code
    statusText.text = "Waiting for Quick Connect approval\u2026"
    var authenticated = qc.authenticated
    var pollErrors = 0
    // The deadline is 5 × 60 × 1000 = 300,000 ms ahead, so at 2,500 ms per poll there are at most
    // about 120 checks.
    val deadline = System.currentTimeMillis() + 5 * 60 * 1000L
    while (!authenticated && dlg.isShowing && !isFinishing && !isDestroyed &&
        System.currentTimeMillis() < deadline) {
        delay(2500L)
        // Checked again after the delay because the dialog or activity may have closed while
        // waiting.
        if (!dlg.isShowing || isFinishing || isDestroyed) break
        val check = jellyfinEmbyClient.checkQuickConnect(serverUrl, csrf, qc.secret)
        val e = check.exceptionOrNull()
        if (e != null) {
            // pollErrors counts consecutive failures: an "expired" message or a fifth error in a
            // row ends the flow, so errors on polls 3 to 7 with no success between them stop it at
            // poll 7.
            pollErrors++
            if (e.message?.contains("expired", ignoreCase = true) == true || pollErrors >= 5) {
                statusText.text = e.message ?: "Quick Connect check failed."
                customConnect.visibility = View.VISIBLE
                if (fromPasswordField) customConnect.requestFocus()
                return
            }
        } else {
            if (check.getOrNull()?.authenticated == true) authenticated = true
            // A successful check resets the count, so only an unbroken run of errors aborts.
            pollErrors = 0
        }
    }
    if (!dlg.isShowing || isFinishing || isDestroyed) return
    // Reached when the deadline passed without approval.
    if (!authenticated) {
        statusText.text = "Quick Connect code expired. Tap New Code to try again."
        customConnect.visibility = View.VISIBLE
        if (fromPasswordField) customConnect.requestFocus()
        return
    }
    statusText.text = "Approved! Signing in\u2026"
    val auth = jellyfinEmbyClient.authenticateWithQuickConnect(serverUrl, csrf, qc.secret)
    auth.exceptionOrNull()?.let { error ->
        statusText.text = "Sign-in failed: ${error.message}"
        customConnect.visibility = View.VISIBLE
        if (fromPasswordField) customConnect.requestFocus()
        return
    }
    // getOrThrow cannot throw here, since the failure case already returned above.
    val config = auth.getOrThrow()
    val libraries = withContext(Dispatchers.IO) {
        // A failed library fetch becomes an empty list, so the server is still saved.
        runCatching { jellyfinEmbyClient.getLibraries(config) }.getOrDefault(emptyList())
    }
    val saved = saveServer(config, libraries, editConfig)
    Toast.makeText(
        this@quickConnectSignIn,
        (if (editConfig != null) "Signed in to" else "Connected to") + " ${saved.name}",
        Toast.LENGTH_SHORT
    ).show()
    refreshServerList()
    if (dlg.isShowing) dlg.dismiss()
}
