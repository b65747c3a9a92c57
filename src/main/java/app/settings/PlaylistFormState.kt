package app.settings

import android.net.Uri

/**
 * What is typed into the add-playlist form for one source kind. For a Stalker portal [username]
 * holds the MAC address and [password] the serial number; [fileUri] is the picked local file.
 */
data class PlaylistFormState(
    val label: String = "",
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val epg: String = "",
    val fileUri: Uri? = null,
    val includeLive: Boolean = true,
    val includeVod: Boolean = true,
)
