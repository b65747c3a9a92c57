package app.settings

/**
 * groups holds untyped, nullable entries, so readers must cast each one.
 */
data class StartupPlaylist(
    val label: String,
    val groups: ArrayList<Any?>
)
