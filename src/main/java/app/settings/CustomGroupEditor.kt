/*
 * Applies the value a settings control returns for a custom group. Mode 0 treats it as the Boolean
 * from the show-in-all-playlists switch, and any other mode treats it as the new group name. Both
 * paths write through GroupSettingsStore and then call onSettingsChanged.
 */
package app.settings

import android.widget.Toast
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class CustomGroupEditor(
    private val repository: GroupSettingsStore,
    private val groupId: Long,
    private val groupName: String,
    private val activity: SettingsHubActivity,
    private val mode: Int
    ) : Function1<Any?, Unit> {

          override fun invoke(value: Any?) {
              val activity = activity
              val groupName = groupName
              val groupId = groupId
              val repository = repository
              val mode = mode
              if (mode == 0) {
                 val enable = value as Boolean
                val current = repository.getSettings(groupName, groupId)
                // When no playlist list is stored yet, the group's own id becomes the single
                // assignment, and that list is saved along with the switch.
                val assigned = current.assignedPlaylistIds ?: listOf(groupId)
                repository.saveSettings(groupId, groupName, repository.getSettings(groupName, groupId).copy(showInAllPlaylists = enable, assignedPlaylistIds = assigned))
                activity.onSettingsChanged()
                // Because a null list was replaced above, the hint only appears when a stored list
                // exists but is empty and the switch is turned off.
                if (!enable && assigned.isEmpty()) {
                    Toast.makeText(activity, "Assign at least one playlist below to show this group in the guide", Toast.LENGTH_SHORT).show()
                }
              } else {
                 val name = value as String
                repository.setRenamedName(groupId, groupName, name)
                activity.onSettingsChanged()
                // After the rename is stored, the detail screen is reopened at the "cg:rename"
                // key.
                SettingsHubActivity.showCustomGroupDetail(activity, groupId, groupName, "cg:rename")
              }
          }
}
