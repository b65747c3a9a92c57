package app.home.channels

import android.widget.FrameLayout
import tv.mitalin.iptv.data.AccountSyncManager2
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Moves the category at index epgSyncer by the step passed in, then saves and redraws.
 */
class CategoryMoveAction(
    val epgSyncer: Int,
    val categories: MutableList<Category>,
    val activity: GroupOrderStore,
    val state: Long,
    val manager: TvHomeActivity,
    val progress: Category,
    val tvgId: FrameLayout,
    val groupList: String,
    val container: GroupSettingsStore,
    val epgProfile: HashMap<Long, Int>,
) : Function1<Any?, Any?> {
    override fun invoke(a: Any?): Any {
        // The target is clamped to the list bounds, so moving index 0 by -1 stays at 0 and nothing
        // is saved.
        var oldIndices = (epgSyncer + (a as Number).toInt()).coerceIn(0, categories.lastIndex)
        if (oldIndices != epgSyncer) {
            val category = categories.removeAt(epgSyncer)
            categories.add(oldIndices, category)
            // The whole id list is saved in its new order, not just the moved entry.
            val ids = categories.map { it.categoryId }
            activity.saveLiveOrder(state, ids)
            // Moving a group by hand resets sort mode 1 to mode 0
            if (manager.appearanceSettings.getGroupsSort() == 1) {
                manager.appearanceSettings.setGroupsSort(0)
            }
            AccountSyncManager2.saveAccountChange(manager.applicationContext)
            val storage = "grp_${progress.categoryId}"
            // The redraw uses the moved group's "grp_<id>" key.
            GroupFilterLoader.showGroupFilter(manager, state, categories, tvgId, groupList, container, epgProfile, activity, storage)
        }
        return Unit
    }
}
