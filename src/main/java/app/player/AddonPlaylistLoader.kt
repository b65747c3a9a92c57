/*
 * Suspend function of a coroutine scope that reads the playlist with id headers from the shared
 * app database's playlist DAO and returns it untyped.
 */
package app.player

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class AddonPlaylistLoader(
    private val connection: AddonPlayerActivity,
    private val headers: Long
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return AppDatabase.getInstance(connection).playlistDao().getById(headers)
    }
}
