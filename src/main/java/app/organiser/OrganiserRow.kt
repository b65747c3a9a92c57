/*
 * Holds one organiser list row; isVisible is the inverse of hidden.
 */
package app.organiser

data class OrganiserRow(
    @JvmField val rowId: String,
    val rowTitle: String,
    val subtitle: String,
    val hidden: Boolean,
    val isFavourite: Boolean = false,
    val logo: String? = null,
    val isCustomGroup: Boolean = false,
) {
    val isVisible: Boolean get() = !hidden
}
