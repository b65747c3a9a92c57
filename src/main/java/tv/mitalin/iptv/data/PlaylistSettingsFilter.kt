/*
 * Implements a one-argument function over Any, so one class serves as either a settings
 * transformer or a group predicate, chosen by mode. The item must be of the type that the mode
 * casts to, or the cast throws.
 */
package tv.mitalin.iptv.data

// Modes 0 and 1 replace a set in the playlist settings; any other mode tests a group's playlist id.
class PlaylistSettingsFilter(
    private val mode: Int,
    private val playlistIds: Set<Any?>
) : (Any) -> Any {
    override fun invoke(item: Any): Any {
        return when (mode) {
            0 -> {
                val settings = item as PlaylistSettingsManager.PlaylistSettings
                settings.copy(
                    blockedGroupIds = playlistIds.filterIsInstance<String>().toSet()
                )
            }
            1 -> {
                val settings = item as PlaylistSettingsManager.PlaylistSettings
                settings.copy(
                    hiddenGroupIds = playlistIds.filterIsInstance<String>().toSet()
                )
            }
            else -> {
                val group = item as WebGroup
                // Returns a boxed Boolean. contains compares with equals, so set elements must
                // have the same type as playlistId to match.
                return playlistIds.contains(group.playlistId)
            }
        }
    }
}
