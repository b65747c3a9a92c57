/*
 * Runs one of two actions on a custom group when invoked. Action 0 opens a text input to rename
 * the group, and any other value asks for confirmation before deleting it. The rename input passes
 * the entered text to CustomGroupEditor in its rename mode. Deletion removes the group, records an
 * account change and returns to the custom groups list.
 */
package app.settings

import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class CustomGroupActionDialog(
    private val activity: SettingsHubActivity,
    private val groupName: String,
    private val repository: GroupSettingsStore,
    private val groupId: Long,
    private val groupKey: String,
    private val action: Int
) : Function0<Unit> {
    override fun invoke(): Unit {
        val action = action
        if (action == 0) {
            val activity = activity
            val groupId = groupId
            val groupKey = groupKey
            // Mode 1 selects CustomGroupEditor's rename branch, and the current groupName fills
            // the field at the start.
            SettingsHubActivity.showInputValue(activity, "Rename custom group", "Group name", groupName, "Save name", CustomGroupEditor(repository, groupId, groupKey, activity, 1), GroupActionCallback(activity, groupId, groupKey, 3), 64
            )
        } else {
            val message = "Delete \"$groupName\"?"
            val activity = activity
            val repository = repository
            val groupId = groupId
            val groupKey = groupKey
            // On confirm, the group is deleted first, then the account change is saved, then the
            // hub is told settings changed, and last the list is reopened at "cg:create". Cancel
            // hands off to GroupActionCallback with code 4.
            activity.showConfirmDialog(
                title = message,
                message = "Channels remain in their original playlists. Only this custom group will be removed.",
                confirmLabel = "Delete custom group",
                onConfirm = {
                    repository.deleteGroup(groupKey, groupId)
                    AccountSyncManager.saveAccountChange(activity.applicationContext)
                    activity.onSettingsChanged()
                    activity.showCustomGroups("cg:create")
                },
                onCancel = GroupActionCallback(activity, groupId, groupKey, 4)
            )
        }
    }
}
