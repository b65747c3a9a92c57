/*
 * A no-argument callable whose behaviour is fixed by which constructor built it, since the two
 * constructors differ only in argument order. Mode 0 clears either the blocked or the hidden group
 * ids of the playlist's settings, notifies the activity and reloads the playlist. Mode 1 opens the
 * Stalker Portal EPG page, whose text and single row depend on primary. It returns Unit so it fits
 * wherever a () -> Any? action is expected.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

// Mode 0 resets the playlist's EPG source list; any other mode builds the Stalker Portal EPG page.
internal class EpgPortalSectionBuilder private constructor(
    private val mode: Int,
    private val activity: SettingsHubActivity,
    private val playlist: PlaylistEntity,
    private val primary: Boolean
) : () -> Any? {

    /**
     * Activity-first argument order selects mode 1, the page builder.
     */
    constructor(activity: SettingsHubActivity, playlist: PlaylistEntity, primary: Boolean) :
        this(1, activity, playlist, primary)

    /**
     * Primary-first argument order selects mode 0, the group reset.
     */
    constructor(primary: Boolean, activity: SettingsHubActivity, playlist: PlaylistEntity) :
        this(0, activity, playlist, primary)

    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                // Restores every group at once: primary clears the blocked groups, otherwise the
                // hidden ones, and the playlist is reloaded.
                if (primary) {
                    // copy replaces only the one set, so the playlist's other settings are kept.
                    activity.playlistSettings.updateSettings(playlist.id) { it.copy(blockedGroupIds = emptySet()) }
                } else {
                    activity.playlistSettings.updateSettings(playlist.id) { it.copy(hiddenGroupIds = emptySet()) }
                }
                activity.onSettingsChanged()
                // The reason string tells the reload which of the two resets happened.
                activity.reloadPlaylist(playlist, if (primary) "groups:unblock_all" else "groups:unhide_all")
            }
            else -> {
                // Set before the page is shown, so the callback for this page is already in place
                // when it appears.
                activity.pendingCallback = PlaylistActionHandler(activity, playlist, 24)
                activity.showPage(SettingsTab.MESSAGE, "Stalker Portal EPG")
                val layout = activity.createPageLayout()
                activity.addTextRow(layout,
                    "Built-in programme guide provided by ${playlist.label}.", null)
                if (primary) {
                    activity.addTextRow(layout,
                        "Primary EPG source for ${playlist.label}. Any external XMLTV sources added to this playlist act as secondary gap-fill or manual per-channel sources.", null)
                    // The row key must match the key passed to focusRow below, or focus lands
                    // nowhere.
                    activity.addSettingRow(layout, "epgportal:back", "Back",
                        "Return to EPG sources", action = PlaylistActionHandler(activity, playlist, 25))
                    activity.focusRow("epgportal:back")
                } else {
                    activity.addTextRow(layout,
                        "Currently used as a secondary gap-fill source behind your external XMLTV source.", null)
                    // Same key-matching rule as the primary branch; this row offers to promote the
                    // portal guide.
                    activity.addSettingRow(layout, "epgportal:primary",
                        "Set as primary EPG source", "Use Stalker Portal EPG first for ${playlist.label}", action = PlaylistActionHandler(activity, playlist, 26))
                    activity.focusRow("epgportal:primary")
                }
            }
        }
        return Unit
    }
}
