/*
 * Replaces one playlist's stored favourites with a desired list, but only when the stored rows
 * still equal the snapshot the caller began from.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.db.PlaylistEntity

internal suspend fun AppDatabase.syncPlaylistFavourites(
        playlist: PlaylistEntity,
        previous: ArrayList<FavouriteEntity>,
        desired: ArrayList<FavouriteEntity>,
        context: Context,
        profileId: String,
        observedAtMillis: Long
    ) {
        // The sync time is recorded before the check, so it is stored even when the check below
        // throws.
        AccountSyncManager.recordSync(context, profileId, observedAtMillis)
        val favouriteDao = favouriteDao()
        val current = favouriteDao.observeAllSnapshot()
            .filter { it.playlistId == playlist.id }
        // List equality checks order and each element, so any local change to this playlist's rows
        // since the snapshot aborts before anything is deleted.
        if (current != previous)
            throw LocalAccountEditDuringSync()
        favouriteDao.deleteByPlaylist(playlist.id)
        favouriteDao.insertAll(desired)
    }
