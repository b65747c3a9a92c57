/*
 * Declares the playlist storage operations: most take a trailing d_2 argument and return Object,
 * countDirect returns its count directly, and observeAll returns LiveData.
 */
package tv.mitalin.iptv.data.db;

import R0.d_2;

import androidx.lifecycle.LiveData;

public interface PlaylistDao {
    Object insert(PlaylistEntity playlist, d_2 cont);

    Object update(PlaylistEntity playlist, d_2 cont);

    Object delete(PlaylistEntity playlist, d_2 cont);

    Object getAllOrdered(d_2 cont);

    // Direct (non-suspending) count.
    int countDirect();

    LiveData observeAll();

    Object getPrimaryPlaylist(d_2 cont);

    Object getActivePlaylists(d_2 cont);

    Object getById(long id, d_2 cont);

    Object count(d_2 cont);
}
