/*
 * Holds a venue's descriptive fields as text; only name is required, and both image URLs may be
 * null.
 */
package tv.mitalin.iptv.data.sports

data class SportsVenueInfo(
    val name: String,
    val city: String = "",
    val country: String = "",
    val capacity: String = "",
    val opened: String = "",
    val description: String = "",
    val thumbUrl: String? = null,
    val fanartUrl: String? = null
)
