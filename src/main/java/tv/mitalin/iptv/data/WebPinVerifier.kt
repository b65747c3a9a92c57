/*
 * Holds a PIN's salt, hash and version, each nullable.
 */
package tv.mitalin.iptv.data

data class WebPinVerifier(
    val salt: String? = null,
    val hash: String? = null,
    val version: String? = null,
)
