/*
 * A playlist settings action that takes no arguments. The two public constructors differ only in
 * the order of their parameters, and that order sets `branch`. One branch blocks every listed
 * category of the playlist, records the account change and reloads the playlist. The other opens
 * the stream format dialog, preselected with the playlist's current format.
 */
package app.settings

import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Branch 0 hides every listed group of [playlist]; branch 1 opens the stream format picker
 * with [categories] as its options.
 */
class PlaylistGroupAction private constructor(
    private val branch: Int,
    private val activity: SettingsHubActivity,
    private val categories: List<*>,
    private val playlist: PlaylistEntity,
) : () -> Unit {
    /**
     * Order (activity, categories, playlist) gives branch 1, the format dialog.
     */
    constructor(activity: SettingsHubActivity, categories: List<*>, playlist: PlaylistEntity) :
        this(1, activity, categories, playlist)

    /**
     * Order (activity, playlist, categories) gives branch 0, hide all groups.
     */
    constructor(activity: SettingsHubActivity, playlist: PlaylistEntity, categories: List<*>) :
        this(0, activity, categories, playlist)

    override fun invoke() {
        when (branch) {
            0 -> {
                activity.onSettingsChanged()
                // Every element must be a `Category`. Repeated ids collapse in the set, and an
                // empty list passes an empty set.
                activity.playlistSettings.blockGroups(
                    playlist.id,
                    categories.map { (it as Category).categoryId }.toSet(),
                )
                // Records the change for account sync before the reload redraws the groups.
                AccountSyncManager.saveAccountChange(activity.applicationContext)
                activity.reloadPlaylist(playlist, "groups:hide_all")
            }
            else -> {
                // The current format is passed as the preselected option, and the pick goes to
                // `PlaylistSettingChangeHandler` with code 7.
                val selectedFormat = activity.playlistSettings.getSettings(playlist.id).streamFormat
                activity.showChoiceDialog(
                    "Stream format",
                    categories.map { it.toString() },
                    selectedFormat,
                    onSelected = PlaylistSettingChangeHandler(activity, playlist, 7),
                )
            }
        }
    }
}
