/*
 * Runs the Plex sign-in flow inside a dialog. It creates a link code, shows it and polls every 2.5
 * seconds until a token arrives, the code expires or the dialog closes. It then loads the
 * account's servers and connects a single server directly or opens a picker for several. Every
 * failure writes a message to statusView and stops, so the dialog is the only place the outcome is
 * shown. The code is also stored in linkCodeHolder so the caller can read it.
 */
package app.server.browse

import android.app.Dialog
import android.view.View
import android.widget.TextView
import app.ui.DialogHelper
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.PlexAuthClient
import tv.mitalin.iptv.ui.server.ServerManagerActivity

suspend fun CoroutineScope.runPlexLink(
    activity: ServerManagerActivity,
    statusView: TextView,
    messageView: TextView,
    focusOnDone: Boolean,
    linkCodeHolder: ObjectRef<String?>,
    codeView: TextView,
    hintView: TextView,
    dialog: Dialog,
    closeButton: TextView,
    config: MediaServerConfig?
) {
    val pinResult = activity.plexAuthClient.createPin()
    val pin = pinResult.getOrNull()
    if (pin == null) {
        statusView.text =
            pinResult.exceptionOrNull()?.message ?: "Failed to create Plex link code."
        messageView.visibility = View.VISIBLE; if (focusOnDone) messageView.requestFocus()
        return
    }
    linkCodeHolder.element = pin.code
    codeView.text = pin.code
    if (!focusOnDone) hintView.visibility = View.VISIBLE
    statusView.text = "Waiting for sign-in at plex.tv/link…"
    var authToken: String? = null
    // With a 2.5 s delay, a code valid for 5 minutes gets at most about 120 checks before the loop
    // gives up.
    while (dialog.isShowing && System.currentTimeMillis() < pin.expiresAtMs) {
        delay(2_500)
        // The dialog can close while delay is sleeping, so this check prevents a network call and
        // view updates for a dismissed dialog.
        if (!dialog.isShowing) return
        val tokenResult = runCatching { activity.plexAuthClient.checkPin(pin.id) }
        val pinError = tokenResult.exceptionOrNull()
        // Only these two errors end the flow. Any other exception from checkPin leaves
        // candidateToken null, and polling continues.
        if (pinError is PlexAuthClient.PinExpiredException || pinError is IllegalStateException) {
            statusView.text =
                pinError.message ?: "Code expired."; messageView.visibility = View.VISIBLE; return
        }
        val candidateToken = tokenResult.getOrNull()
        // A blank token counts as "not yet authorized", the same as null.
        if (candidateToken != null && candidateToken.isNotBlank()) {
            authToken = candidateToken
            break
        }
    }
    // The loop also exits when the dialog closes, and in that case nothing more is written to the
    // views.
    if (!dialog.isShowing) return
    // A null token at this point means expiresAtMs passed without a sign-in.
    if (authToken == null) {
        statusView.text = "Link code expired. Tap New Code to try again."
        messageView.visibility = View.VISIBLE; if (focusOnDone) messageView.requestFocus()
        return
    }
    statusView.text = "Authorized! Fetching your Plex servers…"
    val serversResult = activity.plexAuthClient.fetchServerResources(authToken)
    val servers = serversResult.getOrNull()
    if (servers == null) {
        statusView.text =
            serversResult.exceptionOrNull()?.message ?: "Failed to load Plex servers."
        messageView.visibility = View.VISIBLE
        return
    }
    // With no servers, the close button is relabeled and messageView is not shown.
    if (servers.isEmpty()) {
        statusView.text = "No Plex Media Servers were found on this Plex account."
        closeButton.text = "Close"
        return
    }
    if (servers.size == 1) activity.connectPlexServers(
        statusView,
        config,
        dialog,
        messageView,
        servers
    ) else {
        // Entry 0 is "Connect All", and server i sits at entry i + 1, which is the layout
        // ServerPickCallback relies on. For example, 3 servers give 4 entries.
        val items = ArrayList<String>().apply {
            add("Connect All (${servers.size} servers)")
            servers.forEach { r -> add(r.name + if (r.owned) " (Owned)" else " (Shared)") }
        }
        DialogHelper.showChoiceDialog(
            activity,
            "Select Plex Server",
            items,
            0,
            closeButton,
            ServerPickCallback(servers, activity, statusView, config, dialog, messageView)
        )
    }
}
