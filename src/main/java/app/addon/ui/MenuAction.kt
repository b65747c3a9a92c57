package app.addon.ui

/**
 * Pairs a menu label with the callback run when that entry is picked.
 */
data class MenuAction(val label: String, val action: () -> Unit)
