package app.settings

import app.home.channels.ActivityRef
import tv.mitalin.iptv.data.GroupSettingsStore

/**
 * Writes a switch value into one of the group's settings and reloads the list so it shows the
 * change.
 */
internal class GroupVisibilityToggle(
    private val repository: GroupSettingsStore,
    private val group: GroupRef,
    private val reloader: ActivityRef,
    private val kind: Int
) : (Boolean) -> Unit {

    // kind selects which setting of the group the new value is written to
    override fun invoke(enabled: Boolean) {
        // Kind 0 writes "favourites only", and every other kind writes "external player".
        when (kind) {
            0 -> {
                repository.saveSettings(group.playlistId, group.groupId, repository.getSettings(group.groupId, group.playlistId).copy(favouritesOnly = enabled))
                reloader.reload()
            }
            else -> {
                repository.saveSettings(group.playlistId, group.groupId, repository.getSettings(group.groupId, group.playlistId).copy(externalPlayer = enabled))
                reloader.reload()
            }
        }
    }
}
