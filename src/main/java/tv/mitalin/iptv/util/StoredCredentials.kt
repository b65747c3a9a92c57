/*
 * Immutable record of one saved login: server URL, username, password, numeric type and epgUrl.
 */
package tv.mitalin.iptv.util

data class StoredCredentials(
    val serverUrl: String,
    val username: String,
    val password: String,
    val type: Int,
    val epgUrl: String,
)
