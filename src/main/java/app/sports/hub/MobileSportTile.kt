/*
 * An immutable value for one sport tile; sportKey may be null.
 */
package app.sports.hub

data class MobileSportTile(
    val id: String,
    val sportKey: String?,
    val label: String,
    val iconKey: String,
    val isForYou: Boolean
)
