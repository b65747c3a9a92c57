/*
 * Authenticates to a media server by username and password. On success it loads the libraries on
 * the IO dispatcher, saves the config with them, toasts the saved name, refreshes the server list
 * and closes the dialog. On failure it re-enables the connect button with its original label,
 * toasts the error message and leaves the dialog open for another attempt.
 */
package app.server.browse

import android.app.Dialog
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.ServerType
import tv.mitalin.iptv.ui.server.ServerManagerActivity

suspend fun loginToServer(
    activity: ServerManagerActivity,
    type: ServerType,
    url: String,
    username: String,
    password: String,
    existing: MediaServerConfig?,
    dialog: Dialog,
    btnConnect: TextView,
    connectOriginalText: String
) {
    // When adding a new server, existing is null, so no server id is passed.
    val result = activity.jellyfinEmbyClient.authenticateByName(
        type = type,
        rawUrl = url,
        username = username,
        password = password,
        existingServerId = existing?.id
    )

    result
        .onSuccess { config ->
            val libraries = withContext(Dispatchers.IO) {
                // A failed library fetch returns an empty list, so the server is still saved.
                fetchLibraries(activity, config)
            }

            val saved = activity.saveServer(
                config,
                libraries,
                existing
            )

            Toast.makeText(
                activity,
                (if (existing != null) "Signed in to" else "Connected to") + " " + saved.name,
                Toast.LENGTH_SHORT
            ).show()

            activity.refreshServerList()
            dialog.dismiss()
        }
        .onFailure { error ->
            btnConnect.isEnabled = true
            btnConnect.text = connectOriginalText
            Toast.makeText(
                activity,
                "Connection failed: ${error.message}",
                Toast.LENGTH_LONG
            ).show()
        }
}
