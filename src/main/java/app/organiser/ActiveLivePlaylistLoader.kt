/*
 * Filters the database's active playlists by the active parental policy: none pass unless live is
 * allowed, mode "all" keeps every one, "selected" keeps those saved for the active profile, and
 * any other mode keeps none.
 */
package app.organiser

import android.content.Context
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity

internal class ActiveLivePlaylistLoader(
    private val owner: PlaylistRepository,
) {
    suspend fun load(): List<PlaylistEntity> =
        owner.run {
            val policy = ParentalControl(context).activePolicy()
            val profile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            // Made a set so each playlist's membership check below is a hash lookup.
            val selected = ProfileStore(context).loadPlaylists(profile).toSet()
            AppDatabase.getInstance(context).playlistDao().getActivePlaylists()
                .filter { playlist ->
                    policy.live && when (policy.playlistMode) {
                        "all" -> true
                        "selected" -> playlist.id in selected
                        else -> false
                    }
                }
        }

}
