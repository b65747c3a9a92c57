/*
 * Loads the category choices for one playlist filter on the IO dispatcher. If there are none, it
 * shows a message; otherwise it opens a multi-choice dialog with the categories that are already
 * blocked pre-checked. Each choice is a key/label pair. The policy's blockedGroups set decides
 * which boxes start checked, and that same mutable set is handed to SelectionDialogListener
 * together with the pairs.
 */
package app.settings

import app.organiser.SelectionDialogListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class CategoryFilterLoader(
    private val activity: SettingsHubActivity,
    private val title: String,
    private val settings: ParentalControl,
    private val playlistKey: String,
    private val portalId: String
) {
    /**
     * Suspends while loading, and runs the dialog calls on the caller's context once withContext
     * returns, so it must be started from a coroutine on the UI side.
     */
    suspend fun run() {
        val cats = withContext(Dispatchers.IO) {
            // Live TV lists every playlist's cached groups; movies and series list their cached
            // categories. Keys are "playlistId:categoryId", labels "playlist: category".
            if (portalId == "live") {
                CategoryOptionsLoader(activity).invoke()
            } else {
                val cache = CatalogueCache(activity)
                activity.database.playlistDao().getAllOrdered().flatMap { entity ->
                    val categories = if (portalId == "series") cache.getSeriesCategories(entity.id) else cache.getVodCategories(entity.id)
                    // A playlist with no cached categories adds nothing. For example, playlist 3
                    // labelled "Home" with category "7"/"News" yields "3:7" to "Home: News".
                    categories.orEmpty().map { "${entity.id}:${it.categoryId}" to "${entity.label}: ${it.categoryName}" }
                }
            }
        }
        // This is reached on the live path too, so an empty group list also ends here.
        if (cats.isEmpty()) {
            activity.showMessage(title, "Update the playlist with movies and series enabled to populate its categories.",
                SettingsActionRunner(activity, playlistKey, portalId, 2))
            return
        }
        // toMutableSet gives the dialog listener its own set to edit, separate from the loaded
        // policy object.
        val hidden = settings.loadPolicy(playlistKey).blockedGroups.toMutableSet()
        val labels = cats.map { it.second }
        // Index i of checked lines up with labels[i] because both come from cats in the same
        // order.
        val checked = BooleanArray(cats.size) { cats[it].first in hidden }
        SettingsHubActivity.showMultiChoice(activity, title, labels, checked,
            SelectionDialogListener(hidden, cats, settings, playlistKey, activity),
            SettingsActionRunner(activity, playlistKey, portalId, 3))
    }
}
