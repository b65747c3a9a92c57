/*
 * Kind 0 offers to move the playlist at index up or down and hands the choice to
 * SettingsHubLambda. Other kinds call runPlaylistAction with an empty string. index must be within
 * list.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class ReorderPlaylistAction(private val activity: SettingsHubActivity, private val list: List<PlaylistEntity>, private val index: Int, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val entry = list[index]; activity.showChoiceDialog("Move ${entry.label}", listOf("Move up", "Move down"), 0, onSelected = SettingsHubLambda(index, list, activity))
            }
            else -> activity.runPlaylistAction(list[index], "")
        }
    }
}
