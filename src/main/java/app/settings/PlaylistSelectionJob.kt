/*
 * Builds a list of selectable playlists from an IO-loaded list plus the controller's entries, and
 * checks those already stored for the given key. It then opens a multi-choice dialog whose select
 * callback works on the mutable stored set and whose clear callback is tied to the key.
 */
package app.settings

import app.player.overlay.MultiActionLambda
import app.playlists.PlaylistController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProfileStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class PlaylistSelectionJob(
    private val activity: SettingsHubActivity,
    private val key: String
) {
    suspend fun run() {
        val collected = withContext(Dispatchers.IO) { PlaylistListLoader(activity).run() }
        val entries = PlaylistController(activity).loadEntries()
        // Loaded pairs come first and controller entries follow, so dialog indexes follow this
        // combined order; duplicate ids are kept.
        val selectable = collected + entries.map { entry -> Pair(entry.localId, entry.name) }
        val profileStore = ProfileStore(activity)
        val preferred = profileStore.loadPlaylists(key).toMutableSet()
        // Null names become empty labels so every row still lines up with its pair.
        val labels = selectable.map { it.second.orEmpty() }
        // A row starts checked when its id is among the playlists stored for this key.
        val checked = BooleanArray(selectable.size) { i -> selectable[i].first in preferred }
        val onSelected = MultiActionLambda(
            preferred, selectable, activity, key, 3
        )
        val onClear = ProfileActionLambda(activity, key, 7)
        SettingsHubActivity.showMultiChoice(
            activity,
            "Selected playlists",
            labels, checked, onSelected, onClear
        )
    }
}
