/*
 * One navigation tab's data, including the action run when it is clicked.
 */
package app.ui

data class NavTab(
    val id: String,
    val label: String,
    val iconRes: Int,
    val isActive: Boolean,
    val onClick: () -> Unit,
)
