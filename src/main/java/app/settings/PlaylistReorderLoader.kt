/*
 * Fills the layout with one row per playlist so the playlists can be reordered, after reading them
 * ordered on the IO dispatcher. With fewer than two playlists, one explanatory row is added
 * instead.
 */
package app.settings

import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class PlaylistReorderLoader(
    private val activity: SettingsHubActivity,
    private val layout: LinearLayout,
) {
    suspend operator fun invoke() {
        val playlists = withContext(Dispatchers.IO) { OrderedPlaylistsLoader(activity)() }
        // Covers both zero and one playlist, since one playlist has nothing to swap with.
        if (playlists.size <= 1) {
            activity.addTextRow(layout, "Add more playlists to reorder", "Reordering needs at least two playlists.")
            // Passing null to focusRow because no reorder row exists here.
            activity.focusRow(null)
        } else {
            // Labels are numbered from 1, so the third playlist shows as "3. label".
            for (index in playlists.indices) {
                val entity = playlists[index]
                activity.addSettingRow(
                    layout,
                    "reorder:${entity.id}",
                    "${index + 1}. ${entity.label}",
                    "",
                    action = ReorderPlaylistAction(activity, playlists, index, 0),
                )
            }
            // Focus goes to the last row, so its key matches the key given to that row in the
            // loop.
            activity.focusRow("reorder:${playlists.last().id}")
        }
    }
}
