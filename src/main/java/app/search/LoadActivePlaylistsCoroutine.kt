/*
 * Fetches active playlists from the database and keeps only those the profile repository marks
 * visible.
 */
package app.search

import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase

suspend fun loadActivePlaylists(
        profiles: ProfileRepository,
        db: AppDatabase,
    ) = profiles.getVisiblePlaylists(db.playlistDao().getActivePlaylists())
