/*
 * Applies an EPG feed offset change on the IO dispatcher through EpgFeedDurationUpdater, then
 * starts a guide sync with reload true and reopens the EPG source picker for the playlist.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlaylistEpgRefreshTask(
    private val activity: SettingsHubActivity,
    private val entity: PlaylistEntity,
    private val sourceId: String,
    private val minutes: Int?,
) : suspend () -> Any? {
    override suspend operator fun invoke() {
        withContext(Dispatchers.IO) { EpgFeedDurationUpdater(activity, entity, sourceId, minutes).invoke() }
        val reload = true
        activity.startEpgSync(reload)
        SettingsHubActivity.openEpgSourcePicker(entity, activity)
    }
}
