package app.settings

import app.home.channels.ActivityRef
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.PlaylistGroupFilter
import tv.mitalin.iptv.data.PlaylistSettingsStore

// Group menu actions; caseIndex picks which one runs before the dialog closes.
class GroupActionLambda(
    val repository: PlaylistSettingsStore,
    val group: GroupRef,
    val listRefresher: ActivityRef,
    val dialog: ResponsiveDialog,
    val caseIndex: Int
) : Lambda<Any>(0), () -> Any {

    /**
     * Each case changes the stored settings, refreshes the list, and only then dismisses the
     * dialog.
     */
    override fun invoke(): Any {
        when (caseIndex) {
            0 -> {
                val group = this.group
                val repository = this.repository
                val groupId = group.groupId
                // Saves a filter for this one group, so only that group is refreshed.
                val filter = PlaylistGroupFilter(1, groupId, true)
                repository.updateSettings(group.playlistId, filter)
                listRefresher.refreshGroup()
                dialog.dismiss()
                return Unit
            }
            1 -> {
                val group = this.group
                val playlistId = group.playlistId
                repository.setGroupFlag(playlistId, group.groupId, true)
                listRefresher.refreshGroup()
                dialog.dismiss()
                return Unit
            }
            else -> {
                val playlistId = group.playlistId
                // An empty set is passed, and the result is reloaded with refreshAll rather than
                // refreshGroup.
                repository.blockGroups(playlistId, emptySet<String>())
                listRefresher.refreshAll()
                dialog.dismiss()
                return Unit
            }
        }
    }

}
