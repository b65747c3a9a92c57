/*
 * Checks a Plex server URL and token, and on success saves the returned config with its libraries,
 * shows a toast, refreshes the server list and dismisses the dialog. On failure it re-enables the
 * connect button, sets its text to connectingText and shows the error in a long toast, leaving the
 * dialog open so the user can try again.
 */
package app.server.browse

import android.app.Dialog
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.server.ServerManagerActivity

/** Verifies a Plex custom URL + token and saves it on success. */
internal suspend fun ServerManagerActivity.verifyPlexServer(
    serverUrl: String,
    token: String,
    displayName: String,
    editConfig: MediaServerConfig?,
    dlg: Dialog,
    customConnect: TextView,
    connectingText: String,
) {
    val verify = plexClient.verifyServer(serverUrl, token, displayName)
    verify.fold(
        onSuccess = { config ->
            val libraries = withContext(Dispatchers.IO) {
                // A failed library fetch yields an empty list, so the server is still saved and
                // the toast leaves out the library count.
                runCatching { plexClient.getLibraries(config) }.getOrDefault(emptyList())
            }
            val saved = saveServer(config, libraries, editConfig)
            Toast.makeText(
                this@verifyPlexServer,
                (if (editConfig != null) "Signed in to" else "Connected to") +
                    " ${saved.name}" +
                    if (libraries.isNotEmpty()) " (${libraries.size} libraries)" else "",
                Toast.LENGTH_SHORT
            ).show()
            refreshServerList()
            dlg.dismiss()
        },
        onFailure = { error ->
            customConnect.isEnabled = true
            customConnect.text = connectingText
            Toast.makeText(
                this@verifyPlexServer,
                "Connection failed: ${error.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    )
}
