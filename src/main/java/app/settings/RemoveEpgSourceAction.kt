package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

// Mode 0 removes the source; any other mode asks for confirmation first.
internal class RemoveEpgSourceAction private constructor(
    private val mode: Int,
    private val activity: SettingsHubActivity,
    private val sourceName: String,
    private val playlist: PlaylistEntity,
    private val url: String,
    private val enabled: Boolean
) : () -> Any? {

    /**
     * Parameter order picks the mode. sourceName before playlist asks for confirmation first (mode
     * 1); playlist before url removes at once (mode 0).
     */
    constructor(
        activity: SettingsHubActivity,
        sourceName: String,
        playlist: PlaylistEntity,
        url: String,
        enabled: Boolean
    ) : this(1, activity, sourceName, playlist, url, enabled)

    constructor(
        activity: SettingsHubActivity,
        playlist: PlaylistEntity,
        url: String,
        sourceName: String,
        enabled: Boolean
    ) : this(0, activity, sourceName, playlist, url, enabled)

    override fun invoke(): Any? {
        when (mode) {
            0 -> SettingsHubActivity.removeEpgSource(activity, url, playlist, sourceName, enabled)
            else -> {
                val message = "Remove $sourceName from ${playlist.label}?"
                // Cancelling returns through the source action with mode 1.
                val sourceAction = PlaylistSourceAction(activity, playlist, url, 1)
                // The confirm button gets the mode-0 instance, so removal happens only after
                // confirmation.
                val removeAction = RemoveEpgSourceAction(activity, playlist, url, sourceName, enabled)
                activity.showConfirmDialog("Remove EPG source?", message, "Remove", sourceAction, removeAction)
            }
        }
        return Unit
    }
}
