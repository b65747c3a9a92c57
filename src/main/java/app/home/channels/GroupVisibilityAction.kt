/*
 * Shows or hides every group of a playlist at once. Fragment 0 clears the hidden set, and any
 * other value hides every category in manager. Either way, the change is saved, an account change
 * is recorded, and the group filter is redrawn with a key naming the action.
 */
package app.home.channels

import android.widget.FrameLayout
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class GroupVisibilityAction(
    val activity: TvHomeActivity,
    val state: Long,
    val manager: List<Category>,
    val progress: FrameLayout,
    val tvgId: String,
    val settings: GroupSettingsStore,
    val epgProfile: HashMap<String, Int>,
    val groupers: GroupOrderStore,
    val fragment: Int,
) : () -> Unit {
    override fun invoke() {
        when (fragment) {
            0 -> {
                activity.playlistSettings.updateSettings(state) { it.copy(hiddenGroupIds = emptySet()) }
                AccountSyncManager.saveAccountChange(activity.applicationContext)
                GroupFilterLoader.showGroupFilter(activity, state, manager, progress, tvgId, settings, epgProfile, groupers, "show_all_groups")
                return Unit
            }
            else -> {
                // The new set replaces the old one and holds only the ids now in manager.
                activity.playlistSettings.updateSettings(state) { it.copy(hiddenGroupIds = manager.map { c -> c.categoryId }.toSet()) }
                AccountSyncManager.saveAccountChange(activity.applicationContext)
                GroupFilterLoader.showGroupFilter(activity, state, manager, progress, tvgId, settings, epgProfile, groupers, "hide_all_groups")
                return Unit
            }
        }
    }
}
