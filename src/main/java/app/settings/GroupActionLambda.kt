/*
 * Writes one settings change for a single group of a playlist and then closes the dialog.
 * caseIndex 0 blocks the group, 1 hides it, and any other value clears every hidden group id of
 * the playlist. Each branch saves through repository.updateSettings first, then refreshes or
 * reloads the list, and calls dismiss() last.
 */
package app.settings

import app.home.channels.ActivityRef
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.BlockedGroupToggle
import tv.mitalin.iptv.data.HiddenGroupToggle
import tv.mitalin.iptv.data.PlaylistSettingsStore

// Group menu actions; caseIndex picks which one runs before the dialog closes.
class GroupActionLambda(
    val repository: PlaylistSettingsStore,
    val group: GroupRef,
    val listRefresher: ActivityRef,
    val dialog: ResponsiveDialog,
    val caseIndex: Int
) : Lambda<Any>(0), () -> Any {

    override fun invoke(): Any {
        when (caseIndex) {
            0 -> {
                val group = this.group
                val repository = this.repository
                val groupId = group.groupId
                // The flag is passed as true, so this branch can set a block but never lift one.
                repository.updateSettings(group.playlistId, BlockedGroupToggle(groupId, true))
                listRefresher.refresh()
                dialog.dismiss()
                return Unit
            }
            1 -> {
                val group = this.group
                val playlistId = group.playlistId
                // Uses the same updateSettings call as case 0, with a HiddenGroupToggle in place
                // of the block toggle.
                repository.updateSettings(playlistId, HiddenGroupToggle(group.groupId, true))
                listRefresher.refresh()
                dialog.dismiss()
                return Unit
            }
            else -> {
                val playlistId = group.playlistId
                // Every hidden group of the playlist is shown again, and the whole list reloads.
                repository.updateSettings(playlistId) { it.copy(hiddenGroupIds = emptySet()) }
                listRefresher.reload()
                dialog.dismiss()
                return Unit
            }
        }
    }

}
