/*
 * Holds a library section's id, display name and type as plain strings.
 */
package tv.mitalin.iptv.server

data class ServerLibrarySection(
    val id: String,
    val name: String,
    val type: String,
)
