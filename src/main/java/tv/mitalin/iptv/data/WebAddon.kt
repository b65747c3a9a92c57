/*
 * Holds an add-on's id, name, manifest URL and optional logo, all defaulted.
 */
package tv.mitalin.iptv.data

data class WebAddon(
    val id: String = "",
    val name: String = "",
    val manifestUrl: String = "",
    val logoUrl: String? = null
)
