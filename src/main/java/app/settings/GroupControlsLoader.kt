package app.settings

import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class GroupControlsLoader(
    private val activity: SettingsHubActivity,
    private val layout: LinearLayout) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val primary = withContext(Dispatchers.IO) {
            activity.db.playlistDao().getPrimaryPlaylist()
        }
        if (primary == null) {
            activity.emptyCard(
                layout,
                title = "No primary playlist",
                message = "Add or select a primary playlist first."
            )
            return
        }

        val groups = withContext(Dispatchers.IO) {
            activity.contentRepository.getCategories(primary.id)
        }
        if (groups.isEmpty()) {
            activity.emptyCard(
                layout,
                title = "No cached groups",
                message = "Update the playlist first to populate group controls."
            )
            return
        }

        groups.forEach { category ->
            activity.settingRow(
                layout,
                key = "parental:group:${category.categoryId}",
                title = category.categoryName,
                status = if (activity.parentalPrefs.isCategoryLocked(category.categoryId)) "Locked" else "Unlocked",
                onAction = { activity.showGroupLockSettings(category) }
            )
        }
    }
}
