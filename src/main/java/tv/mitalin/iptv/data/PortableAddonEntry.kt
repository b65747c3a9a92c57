/*
 * One addon's id, manifest URL, and optional name and logo.
 */
package tv.mitalin.iptv.data

data class PortableAddonEntry(
    val id: String,
    val name: String?,
    val manifestUrl: String,
    val logoUrl: String?
)
