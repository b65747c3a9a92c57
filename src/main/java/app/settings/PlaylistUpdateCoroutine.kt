/*
 * Suspends until the dao's update of the given playlist entity returns.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistDao
import tv.mitalin.iptv.data.db.PlaylistEntity

internal suspend fun PlaylistUpdateCoroutine(dao: PlaylistDao, playlist: PlaylistEntity) {
    dao.update(playlist)
}
