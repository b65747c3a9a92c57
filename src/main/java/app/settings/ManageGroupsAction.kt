package app.settings

import android.widget.Toast
import app.cast.DispatchLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

final
class ManageGroupsAction(
    private val activity: SettingsHubActivity,
    private val playlist: PlaylistEntity,
    private val focusKey: String?,
    private val categoryNames: GroupSettingsStore,
    private val groupStore: GroupOrderStore,
) {

    suspend operator fun invoke() {
        // Group loading runs on the IO dispatcher; everything after it touches views, so it runs
        // back on the caller's context.
        val groups = withContext(Dispatchers.IO) {
            GroupListLoader(categoryNames, playlist, activity, groupStore).invoke()
        }
        // An empty list returns before pendingCallback is set or the page changes, so the current
        // page stays as it was.
        if (groups.isEmpty()) {
            Toast.makeText(activity, "No cached groups are available yet. Update the playlist first.", 0).show()
            return
        }
        activity.pendingCallback = PlaylistActionHandler(activity, playlist, 21)
        activity.showPage(SettingsTab.MULTI_CHOICE, "Manage groups")
        val hidden = activity.playlistSettings.settings(playlist.id).hiddenGroupIds
        val items: List<SettingsItem> = listOf(
            Action("groups:unhide_all", "Unhide all groups", "Show all ${groups.size} groups", PlaylistActionHandler(activity, playlist, 22)),
            Action("groups:hide_all", "Hide all groups", "Hide all ${groups.size} groups", PlaylistGroupAction(activity, playlist, groups)),
            Header("groups:hdr", "Groups (${groups.size})"),
        )
        // One toggle row per group; a row is checked while its group is visible.
        val groupItems = groups.mapIndexed { index, category ->
            val visible = !hidden.contains(category.categoryId)
            // The title is the stored display name; the subtitle shows the original name only when
            // the two differ.
            val title = categoryNames.displayName(playlist.id, category.categoryId, category.categoryName)
            // A row key is "multi:" plus the category id, e.g. "multi:42".
            val key = "multi:${category.categoryId}"
            Toggle(
                key,
                title,
                if (title != category.categoryName) "Original: ${category.categoryName}" else null,
                visible,
                DispatchLambda(activity, playlist, category, 16),
                GroupVisibilityToggle(index, groups, groupStore, playlist, activity, key),
            )
        }
        // With no focusKey given, focus falls back to the "Unhide all groups" row.
        SettingsViewFactory.showSearchableList(activity, activity.pageContainer, "Search groups…", items, groupItems, focusKey ?: "groups:unhide_all", SettingsHubCallback2(activity, 27))
    }
}
