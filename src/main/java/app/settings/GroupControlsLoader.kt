/*
 * Fills a parental-controls layout with one lock toggle row for each cached category of the
 * primary playlist. The database and cache reads run on the IO dispatcher, and the rows are added
 * after control returns to the calling context. If there is no primary playlist, or the cache
 * holds no categories for it, a single explanatory row is added instead and loading stops.
 */
package app.settings

import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class GroupControlsLoader(
    private val activity: SettingsHubActivity,
    private val layout: LinearLayout) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val primary = withContext(Dispatchers.IO) {
            activity.database.playlistDao().getPrimaryPlaylist()
        }
        if (primary == null) {
            activity.addTextRow(
                layout,
                "No primary playlist",
                "Add or select a primary playlist first."
            )
            return
        }

        val groups = withContext(Dispatchers.IO) {
            // The cache can return null, which is treated as an empty list, so a null list also
            // ends at the "No cached groups" row.
            CatalogueCache(activity).getCategories(primary.id).orEmpty()
        }
        if (groups.isEmpty()) {
            activity.addTextRow(
                layout,
                "No cached groups",
                "Update the playlist first to populate group controls."
            )
            return
        }

        // Each row's key includes the category id. Its value shows the lock state read when the
        // row was built, and it is refreshed only through the toggle action below.
        groups.forEach { category ->
            activity.addSettingRow(
                layout,
                "parental:group:${category.categoryId}",
                category.categoryName,
                if (activity.parentalPrefs.isCategoryLocked(category.categoryId)) "Locked" else "Unlocked",
                action = {
                    // Choosing a group locks it, or unlocks it when it is locked; the page is then
                    // built again with the new state.
                    val locked = activity.parentalPrefs.getLockedCategories().toMutableSet()
                    if (!locked.remove(category.categoryId)) locked.add(category.categoryId)
                    activity.parentalPrefs.lockPrefs.edit().putStringSet("locked_categories", locked).apply()
                    activity.onSettingsChanged()
                    activity.refreshParentalCategories()
                }
            )
        }
    }
}
