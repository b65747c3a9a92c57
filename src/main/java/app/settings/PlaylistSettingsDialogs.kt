/*
 * Builds the dialog for one playlist setting and wires its result back. Mode 0 offers update
 * intervals, 1 logos priority, 2 catch-up behaviour and 3 de-duplication; any other mode opens a
 * User-Agent text input. Preselected options come from the settings snapshot passed in at
 * construction, not from a fresh read. Modes 1 to 3 and the User-Agent input pass the result to
 * PlaylistSettingChangeHandler with actions 3, 4, 5 and 6, while the interval choice is saved
 * inline.
 */
package app.settings

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.PlaylistSettingsManager
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class PlaylistSettingsDialogs(
    private val settings: PlaylistSettingsManager.PlaylistSettings,
    private val activity: SettingsHubActivity,
    private val playlist: PlaylistEntity,
    private val mode: Int
    ) : Function0<Unit> {

          /**
           * Same as the primary constructor, with activity and settings given in the opposite
           * order.
           */
          constructor(
              activity: SettingsHubActivity,
              settings: PlaylistSettingsManager.PlaylistSettings,
              playlist: PlaylistEntity,
              mode: Int
          ) : this(settings, activity, playlist, mode)

          override fun invoke(): Unit {
                when (mode) {
                    0 -> {
                        val labels = listOf("6 hours", "12 hours", "24 hours", "48 hours")
                        // Maps the stored hours onto a label index. An interval outside the list,
                        // such as 36, preselects index 2, "24 hours".
                        val selectedIndex = when (settings.updateIntervalHours) {
                            6 -> 0
                            12 -> 1
                            24 -> 2
                            48 -> 3
                            else -> 2
                        }
                        // The hours list in onSelected must stay in the same order as labels,
                        // because which indexes both. Picking "12 hours" gives which = 1 and
                        // stores 12.
                        activity.showChoiceDialog(
                            title = "Update interval",
                            options = labels,
                            selectedIndex = selectedIndex,
                            onSelected = { which ->
                                val hours = listOf(6, 12, 24, 48)[which]
                                activity.onSettingsChanged()
                                activity.playlistSettings.updateSettings(playlist.id) { it.copy(updateIntervalHours = hours) }
                            }
                        )
                    }
                    1 -> {
                        val labels = listOf("Prefer logos from playlist", "Prefer EPG logos")
                        // logosPriority is used as the index directly, so 0 and 1 select the two
                        // labels in order; catchupMode below works the same way.
                        activity.showChoiceDialog(
                            title = "Logos priority",
                            options = labels,
                            selectedIndex = settings.logosPriority,
                            onSelected = PlaylistSettingChangeHandler(activity, playlist, 3)
                        )
                    }
                    2 -> {
                        val labels = listOf("Provider default", "Hide catch-up metadata")
                        activity.showChoiceDialog(
                            title = "Catch-up behaviour",
                            options = labels,
                            selectedIndex = settings.catchupMode,
                            onSelected = PlaylistSettingChangeHandler(activity, playlist, 4)
                        )
                    }
                    3 -> {
                        val labels = listOf(
                            "Use global setting (${activity.deduplicationScopeLabel()})",
                            "Enabled for this playlist",
                            "Disabled for this playlist"
                        )
                        // The stored value is clamped into 0..2 before indexing the three labels.
                        // For example, 7 preselects "Disabled for this playlist".
                        activity.showChoiceDialog(
                            title = "Channel de-duplication",
                            options = labels,
                            selectedIndex = settings.deduplicateChannels.coerceIn(0, 2),
                            onSelected = PlaylistSettingChangeHandler(activity, playlist, 5)
                        )
                    }
                    else -> {
                        // The default agent is shown as an empty field
                        val current = if (settings.userAgent == "IPTVSmartersPro") "" else settings.userAgent
                        val onConfirm = PlaylistSettingChangeHandler(activity, playlist, 6)
                        // pendingGroupId is read once, when the dialog is built. That captured
                        // value, not a later one, is what the input's second callback passes to
                        // PrimaryPlaylistOpenCoroutine.
                        val currentPlaylistId = activity.pendingGroupId
                        SettingsHubActivity.showInputValue(activity, "Playlist User-Agent", "User-Agent", current, "Save", onConfirm, { activity.lifecycleScope.launch(block = PrimaryPlaylistOpenCoroutine(activity, currentPlaylistId)) }, 64
                        )
                    }
                }
          }
}
