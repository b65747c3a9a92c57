/*
 * Loads a playlist's categories on the IO dispatcher and keeps those whose ids are in the blocked
 * set when unblock is true, or in the hidden set otherwise. It then opens the activity's restore
 * dialog with id/name pairs and toggle and cancel callbacks built for the same mode.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class GroupVisibilityJob(
    private val store: SettingsTab,
    private val filter: String,
    private val sourceTag: String,
    private val entity: PlaylistEntity,
    private val activity: SettingsHubActivity,
    private val unblock: Boolean
) {
    suspend fun run() {
        @Suppress("UNCHECKED_CAST")
        val playlist = withContext(Dispatchers.IO, PlaylistLoadTask(activity, entity, null) as suspend CoroutineScope.() -> List<Category>)
        val settings = activity.playlistSettings
        val hidden = if (unblock) {
            settings.getBlockedGroupIds(entity.id)
        } else {
            settings.getHiddenGroupIds(entity.id)
        }
        // Matches keep the playlist's category order; stored ids with no matching category are
        // silently left out.
        val hiddenGroups = playlist.filter { it.categoryId in hidden }
        val labeled = ArrayList<Pair<String, String>>(hiddenGroups.size)
        for (group in hiddenGroups) {
            val id = group.categoryId
            val name = group.categoryName
            labeled.add(Pair(id, name))
        }
        val hubActivity = activity
        val playlistEntity = entity
        // The dialog title follows the same unblock flag that chose the id set above.
        val title = if (unblock) "Unblock all groups" else "Unhide all groups"
        val onToggle = EpgPortalSectionBuilder(unblock, hubActivity, playlistEntity)
        val onCancel = SettingsChoiceCallback2(unblock, hubActivity, playlistEntity)
        SettingsHubActivity.showRestoreChoices(
            hubActivity, playlistEntity, filter, labeled, store, sourceTag,
            title, onToggle, onCancel
        )
    }
}
