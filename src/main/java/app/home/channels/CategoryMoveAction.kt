/*
 * Applies one reorder step in the group filter. The step is clamped to the list and applied in
 * memory, then the live order is saved, an account change is recorded and the filter panel is
 * rebuilt.
 */
package app.home.channels

import android.widget.FrameLayout
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Moves the category at index position by the step passed in, then saves and redraws.
 */
internal class CategoryMoveAction(
    val position: Int,
    val groups: MutableList<Category>,
    val groupOrderStore: GroupOrderStore,
    val playlistId: Long,
    val activity: TvHomeActivity,
    val group: Category,
    val frame: FrameLayout,
    val sourceKey: String,
    val groupSettingsStore: GroupSettingsStore,
    val memberCounts: HashMap<String, Int>,
) : Function1<Any?, Any?> {
    override fun invoke(a: Any?): Any {
        // Clamping makes moving the first group by -1, or the last by +1, a no-op that saves
        // nothing. For example, position 2 with step -1 gives index 1.
        var oldIndices = (position + (a as Number).toInt()).coerceIn(0, groups.lastIndex)
        if (oldIndices != position) {
            val category = groups.removeAt(position)
            // The clamped index is at most the last index before removal, so it is still a valid
            // insert position after removeAt.
            groups.add(oldIndices, category)
            val ids = groups.map { it.categoryId }
            groupOrderStore.saveLiveOrder(playlistId, ids)
            // Moving a group by hand resets sort mode 1 to mode 0
            if (activity.appearanceSettings.getGroupsSort() == 1) {
                activity.appearanceSettings.setGroupsSort(0)
            }
            AccountSyncManager.saveAccountChange(activity.applicationContext)
            val storage = "grp_${group.categoryId}"
            // The rebuilt panel gets the moved group's "grp_" key.
            GroupFilterLoader.showGroupFilter(activity, playlistId, groups, frame, sourceKey, groupSettingsStore, memberCounts, groupOrderStore, storage)
        }
        return Unit
    }
}
