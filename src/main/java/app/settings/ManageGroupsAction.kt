/*
 * Builds the Manage groups page for one playlist. Cached groups are loaded on the IO dispatcher,
 * custom groups are dropped and the rest are ordered by the saved live order. The page is a
 * searchable multi-choice list: unhide-all and hide-all actions, a header, and one visibility
 * toggle per group. Each toggle writes the hidden set, notifies the activity and saves an account
 * change.
 */
package app.settings

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

final
internal class ManageGroupsAction(
    private val activity: SettingsHubActivity,
    private val playlist: PlaylistEntity,
    private val focusKey: String?,
    private val categoryNames: GroupSettingsStore,
    private val groupStore: GroupOrderStore,
) {

    suspend operator fun invoke() {
        val groups = withContext(Dispatchers.IO) {
            // The playlist's cached groups in their saved order; groups missing from the saved
            // order follow in cache order. Custom groups are managed on their own page.
            val cached = CatalogueCache(activity).getCategories(playlist.id).orEmpty()
            val order = groupStore.getLiveOrder(playlist.id)
            val custom = categoryNames.getCustomCategories(playlist.id).map { it.categoryId }.toSet()
            // Example: with saved order [b, a] and cached [a, c, b], a sorts at 1, b at 0 and c at
            // MAX_VALUE, giving b, a, c; sortedBy is stable, so ties keep cache order.
            cached.filter { it.categoryId !in custom }
                .sortedBy { order.indexOf(it.categoryId).let { index -> if (index < 0) Int.MAX_VALUE else index } }
        }
        // An empty list, which also happens when every cached group is custom, stops here with a
        // toast and leaves the current page untouched.
        if (groups.isEmpty()) {
            Toast.makeText(activity, "No cached groups are available yet. Update the playlist first.", Toast.LENGTH_SHORT).show()
            return
        }
        activity.pendingCallback = PlaylistActionHandler(activity, playlist, 21)
        activity.showPage(SettingsTab.MULTI_CHOICE, "Manage groups")
        // Hidden ids are read once; each row's starting checked state comes from this snapshot,
        // not from later toggles.
        val hidden = activity.playlistSettings.getSettings(playlist.id).hiddenGroupIds
        val items: List<SettingsItem> = listOf(
            Action("groups:unhide_all", "Unhide all groups", "Show all ${groups.size} groups", PlaylistActionHandler(activity, playlist, 22)),
            Action("groups:hide_all", "Hide all groups", "Hide all ${groups.size} groups", PlaylistGroupAction(activity, playlist, groups)),
            Header("groups:hdr", "Groups (${groups.size})"),
        )
        // One toggle row per group; a row is checked while its group is visible.
        val groupItems = groups.mapIndexed { index, category ->
            val visible = !hidden.contains(category.categoryId)
            // The subtitle names the original only when the display name differs from it.
            val title = categoryNames.getDisplayName(playlist.id, category.categoryId, category.categoryName)
            val key = "multi:${category.categoryId}"
            Toggle(
                key,
                title,
                if (title != category.categoryName) "Original: ${category.categoryName}" else null,
                visible,
                { shown: Boolean ->
                    // Checked shows the group, unchecked hides it.
                    val id = setOf(category.categoryId)
                    // The group's id goes in the first set when shown and in the second when
                    // hidden; the other set is empty.
                    activity.playlistSettings.updateHiddenGroups(playlist.id, if (shown) id else emptySet(), if (shown) emptySet() else id)
                    activity.onSettingsChanged()
                    AccountSyncManager.saveAccountChange(activity.applicationContext)
                },
                CategoryMoveHandler(index, groups, groupStore, playlist, activity, key),
            )
        }
        // Focus lands on focusKey when one is given, otherwise on the unhide-all row.
        SettingsViewFactory.showSearchableList(activity, activity.pageContainer, "Search groups…", items, groupItems, focusKey ?: "groups:unhide_all", SettingsHubCallback2(activity, 27))
    }
}
