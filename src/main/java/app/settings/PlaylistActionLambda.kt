/*
 * Runs one of three playlist actions for a playlist entity and name on the settings activity,
 * chosen by mode.
 */
package app.settings

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class PlaylistActionLambda(
    private val activity: SettingsHubActivity,
    private val entity: PlaylistEntity,
    private val name: String,
    private val mode: Int
) : () -> Unit {

    override fun invoke() {
        // Modes 0 and 1 run suspend work in the activity's lifecycle scope, so it is cancelled
        // when the activity is destroyed.
        when (mode) {
            0 -> {
                activity.lifecycleScope.launch {
                    savePlaylist(name, entity, activity)
                }
            }
            1 -> {
                activity.lifecycleScope.launch {
                    reloadPlaylist(name, entity, activity)
                }
            }
            else -> {
                // Any other mode calls the activity at once on the caller's thread, without
                // starting a coroutine.
                activity.runPlaylistAction(entity, name)
            }
        }
    }
}
