/*
 * Moves one group in a playlist's live order by a clamped offset, saves the id order, then
 * notifies settings, syncs the account and reloads the playlist.
 */
package app.settings

import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Moves the group at [index] by the given offset, saves the new order and reloads the playlist. */
class CategoryMoveHandler(
    private val index: Int,
    private val categories: List<Category>,
    private val orderStore: GroupOrderStore,
    private val playlist: PlaylistEntity,
    private val activity: SettingsHubActivity,
    private val sourceTag: String?,
) : (Int) -> Unit {

override fun invoke(delta: Int) {
    // A move past either end stops there; if the group is already at that end, nothing is saved.
    val target = (index + delta).coerceIn(0, categories.lastIndex)
    if (target == index) return

    val newOrder = categories.map { it.categoryId }.toMutableList()
    // For [a,b,c], index 0, delta 2: removal gives [b,c], insert at 2 gives [b,c,a].
    newOrder.add(target, newOrder.removeAt(index))
    orderStore.saveLiveOrder(playlist.id, newOrder)

    if (activity.appearanceSettings.getGroupsSort() == 1) {
        activity.appearanceSettings.setGroupsSort(0)
    }
    activity.onSettingsChanged()
        AccountSyncManager.saveAccountChange(activity.applicationContext)
    activity.reloadPlaylist(playlist, sourceTag)
}
}
