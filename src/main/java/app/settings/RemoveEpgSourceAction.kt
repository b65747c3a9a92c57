/*
 * A callable whose mode comes from constructor argument order. Mode 1 shows a confirmation dialog:
 * its confirm action is a new instance built with the other order, so it runs mode 0, and its
 * other action reopens the source's detail page. Mode 0 drops the source id from the playlist's
 * selections, starts an EPG sync and returns to the source picker.
 */
package app.settings

import tv.mitalin.iptv.data.EpgSourceRegistry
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
     * sourceName before playlist selects mode 1, the confirmation step.
     */
    constructor(
        activity: SettingsHubActivity,
        sourceName: String,
        playlist: PlaylistEntity,
        url: String,
        enabled: Boolean
    ) : this(1, activity, sourceName, playlist, url, enabled)

    /**
     * playlist before url selects mode 0, the actual removal.
     */
    constructor(
        activity: SettingsHubActivity,
        playlist: PlaylistEntity,
        url: String,
        sourceName: String,
        enabled: Boolean
    ) : this(0, activity, sourceName, playlist, url, enabled)

    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                // url holds the source id; the playlist keeps its other sources in their order.
                val registry = EpgSourceRegistry.get(activity)
                // With sources a, b, c and url b, this leaves a, c. If url is absent, the list is
                // saved unchanged; every copy of a matching id is dropped.
                val remaining = registry.getSourcesForPlaylist(playlist.id).map { it.id }.filter { it != url }
                registry.setPlaylistSelections(playlist.id, remaining, true, true)
                activity.startEpgSync(false)
                SettingsHubActivity.openEpgSourcePicker(playlist, activity)
            }
            else -> {
                val message = "Remove $sourceName from ${playlist.label}?"
                val sourceAction: () -> Any? = { SettingsHubActivity.showEpgSourceDetail(activity, url, playlist, sourceName, enabled) }
                // This argument order selects mode 0, so confirming performs the removal.
                val removeAction = RemoveEpgSourceAction(activity, playlist, url, sourceName, enabled)
                activity.showConfirmDialog("Remove EPG source?", message, "Remove", removeAction, sourceAction)
            }
        }
        // Always returns Unit to satisfy the () -> Any? type.
        return Unit
    }
}
