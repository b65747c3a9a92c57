/*
 * Marks the first entity in the list as active and writes it to the database.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal suspend fun enablePlaylists(
    activity: SettingsHubActivity,
    entities: List<PlaylistEntity>
) {
    // first() throws NoSuchElementException on an empty list, and any later entities are not
    // updated.
    activity.database.playlistDao().update(
        entities.first().copy(isActive = true)
    )
}
