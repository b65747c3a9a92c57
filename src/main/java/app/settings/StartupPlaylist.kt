package app.settings

/**
 * A playlist with the live groups offered as startup groups, in display order.
 */
data class StartupPlaylist(
    val label: String,
    val groups: List<StartupGroup>
)
