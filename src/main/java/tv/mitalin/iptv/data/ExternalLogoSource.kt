/*
 * Plain value type pairing an id and name with a URL.
 */
package tv.mitalin.iptv.data

data class ExternalLogoSource(
    val id: String,
    val name: String,
    val url: String,
)
