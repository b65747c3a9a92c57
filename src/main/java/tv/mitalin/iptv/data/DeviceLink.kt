/*
 * Holds a code, secret and URL with an optional expiry string.
 */
package tv.mitalin.iptv.data

data class DeviceLink(
    val code: String,
    val secret: String,
    val url: String,
    val expiresAt: String?,
)
