package app.home.channels

import android.app.Dialog
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Loads the group list and per-group channel counts on a background dispatcher,
 * then shows the group filter if the dialog is still open.
 */
internal class GroupFilterLauncher(private val activity: TvHomeActivity, private val playlistId: Long, private val sourceKey: String) : kotlin.jvm.functions.Function2<FrameLayout, Dialog, Unit> {
    override fun invoke(frame: FrameLayout, dialog: Dialog) {
        val vm = activity.viewModel
        // A new GroupOrderStore is created on every invoke.
        val groupOrderStore = GroupOrderStore(activity)
        val groupSettingsStore = vm.groupSettingsStore
        activity.lifecycleScope.launch {
            // Groups and counts are built off the main thread.
            val (groups, memberCounts) = withContext(Dispatchers.IO) {
                groupListLoader(activity, playlistId, groupSettingsStore, groupOrderStore)
            }
            // If the activity is finishing or destroyed, or the dialog was dismissed during the
            // load, nothing is shown.
            if (activity.isFinishing || activity.isDestroyed || !dialog.isShowing) return@launch
            GroupFilterLoader.showGroupFilter(
                activity, playlistId, groups, frame, sourceKey, groupSettingsStore,
                memberCounts,
                groupOrderStore,
                initialFilterText = null
            )
        }
    }
}

/**
 * The groups of [playlistId] in their saved order (groups the order lacks follow in source order)
 * and the number of channels in each, by group id.
 */
internal suspend fun groupListLoader(
    activity: TvHomeActivity,
    playlistId: Long,
    groupSettingsStore: GroupSettingsStore,
    groupOrderStore: GroupOrderStore,
): Pair<MutableList<Category>, HashMap<String, Int>> {
    val playlist = AppDatabase.getInstance(activity).playlistDao().getById(playlistId)
        ?: return Pair(mutableListOf(), HashMap())
    val byGroup = ChannelCache.getInstance(activity).getCategories(playlist, false)
    val counts = HashMap<String, Int>()
    byGroup.forEach { (groupId, channels) -> counts[groupId] = channels.size }
    val groups = CatalogueCache(activity).getCategories(playlistId).orEmpty()
    val order = groupOrderStore.getLiveOrder(playlistId).withIndex().associate { it.value to it.index }
    return Pair(groups.sortedBy { order[it.categoryId] ?: Int.MAX_VALUE }.toMutableList(), counts)
}
