package app.settings

import app.home.channels.ActivityRef
import tv.mitalin.iptv.data.GroupSettingsStore

/**
 * Writes a switch value into one of the group's settings and reloads the list so it shows the
 * change.
 */
class GroupVisibilityToggle(
    private val repository: GroupSettingsStore,
    private val group: GroupRef,
    private val reloader: ActivityRef,
    private val kind: Int
) : (Boolean) -> Unit {

    // kind selects which setting of the group the new value is written to
    override fun invoke(enabled: Boolean) {
        // Kind 0 writes setting 4, and every other kind writes setting 3.
        when (kind) {
            0 -> {
                repository.updateSettings(group.playlistId, group.groupId, GroupFlagUpdate(enabled, 4))
                reloader.reload()
            }
            else -> {
                repository.updateSettings(group.playlistId, group.groupId, GroupFlagUpdate(enabled, 3))
                reloader.reload()
            }
        }
    }
}
