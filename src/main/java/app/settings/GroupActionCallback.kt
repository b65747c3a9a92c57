/*
 * Runs one group action chosen by its action number, passing the group id, the name and a "cg:"
 * page key to the activity's closeAndReset. Actions 2, 3 and 4 open the assigned, rename and
 * delete pages directly. Action 0, action 1 and any other number first dismiss the dialog and then
 * open the channels page.
 */
package app.settings

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class GroupActionCallback(
    private val activity: SettingsHubActivity,
    private val groupId: Long,
    private val groupName: String,
    private val action: Int,
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        when (action) {
            0 -> {
                activity.dismissDialog()
                activity.closeAndReset(groupId, groupName, "cg:channels")
            }
            1 -> {
                activity.dismissDialog()
                activity.closeAndReset(groupId, groupName, "cg:channels")
            }
            2 -> activity.closeAndReset(groupId, groupName, "cg:assigned")
            3 -> activity.closeAndReset(groupId, groupName, "cg:rename")
            4 -> activity.closeAndReset(groupId, groupName, "cg:delete")
            else -> {
                activity.dismissDialog()
                activity.closeAndReset(groupId, groupName, "cg:channels")
            }
        }
    }
}
