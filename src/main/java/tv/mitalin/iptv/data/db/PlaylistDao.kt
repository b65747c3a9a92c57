/*
 * Declares the playlist queries that Room implements: insert, update and delete by entity,
 * suspending reads ordered by sortOrder then id, and lookups by id or by the primary flag. It also
 * has two counts, one blocking and one suspending, and a LiveData stream of the whole list.
 */
package tv.mitalin.iptv.data.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface PlaylistDao {
    /**
     * Returns the row id the new playlist was stored under.
     */
    @Insert
    suspend fun insert(playlist: PlaylistEntity): Long

    @Update
    suspend fun update(playlist: PlaylistEntity)

    @Delete
    suspend fun delete(playlist: PlaylistEntity)

    @Query("SELECT * FROM playlists ORDER BY sortOrder, id")
    suspend fun getAllOrdered(): List<PlaylistEntity>

    // Direct (non-suspending) count.
    @Query("SELECT COUNT(*) FROM playlists")
    fun countDirect(): Int

    /**
     * This returns a LiveData to observe, unlike the other reads, which each give one result.
     */
    @Query("SELECT * FROM playlists ORDER BY sortOrder, id")
    fun observeAll(): LiveData<List<PlaylistEntity>>

    /**
     * With no ORDER BY, SQLite decides which row comes first when several are flagged primary.
     */
    @Query("SELECT * FROM playlists WHERE isPrimary = 1 LIMIT 1")
    suspend fun getPrimaryPlaylist(): PlaylistEntity?

    @Query("SELECT * FROM playlists WHERE isActive = 1 ORDER BY sortOrder, id")
    suspend fun getActivePlaylists(): List<PlaylistEntity>

    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun getById(id: Long): PlaylistEntity?

    @Query("SELECT COUNT(*) FROM playlists")
    suspend fun count(): Int
}
