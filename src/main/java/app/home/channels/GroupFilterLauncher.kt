package app.home.channels

import android.app.Dialog
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Loads the group list and per-group channel counts on a background dispatcher,
 * then shows the group filter if the dialog is still open.
 */
class GroupFilterLauncher(private val activity: TvHomeActivity, private val playlistId: Long, private val sourceKey: String) : kotlin.jvm.functions.Function2<FrameLayout, Dialog, Unit> {
    override fun invoke(frame: FrameLayout, dialog: Dialog) {
        val vm = activity.viewModel
        // A new GroupOrderStore is created on every invoke.
        val groupOrderStore = GroupOrderStore(activity)
        val groupSettingsStore = vm.groupSettingsStore
        activity.lifecycleScope.launch {
            // Groups and counts are built on Dispatchers.Default, off the main thread.
            val (groups, memberCounts) = withContext(Dispatchers.Default) {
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
