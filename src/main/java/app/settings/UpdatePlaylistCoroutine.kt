/*
 * Provides a coroutine body that writes one playlist row through the activity's playlist DAO; it
 * does not use the scope argument.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class UpdatePlaylistCoroutine(
    private val activity: SettingsHubActivity,
    private val playlist: PlaylistEntity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.database.playlistDao().update(playlist)
    }
}
