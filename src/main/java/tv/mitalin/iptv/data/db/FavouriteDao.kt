/*
 * Reads and writes the favourites table, ranked by addedAtUnix.
 */
package tv.mitalin.iptv.data.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Each suspending method gives its result when it resumes. observeAll returns LiveData instead.
 * The list order is addedAtUnix, newest first; updateOrder rewrites that value to reorder.
 */
@Dao
interface FavouriteDao {

    /**
     * A favourite whose uniqueId is already stored is replaced as a whole, so adding it again puts
     * it at the new addedAtUnix position.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(favourite: FavouriteEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(favourites: List<FavouriteEntity>)

    /**
     * Room matches the row by primary key, so the other fields of the object passed in play no
     * part.
     */
    @Delete
    suspend fun delete(favourite: FavouriteEntity)

    @Query("DELETE FROM favourites WHERE uniqueId = :uniqueId")
    suspend fun deleteByUniqueId(uniqueId: String)

    @Query("DELETE FROM favourites WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: Long)

    @Query("DELETE FROM favourites")
    suspend fun deleteAll()

    /**
     * Room runs this query again whenever the favourites table changes, so observers get each new
     * list without asking for it.
     */
    @Query("SELECT * FROM favourites ORDER BY addedAtUnix DESC")
    fun observeAll(): LiveData<List<FavouriteEntity>>

    @Query("SELECT * FROM favourites ORDER BY addedAtUnix DESC")
    suspend fun observeAllSnapshot(): List<FavouriteEntity>

    /**
     * There is no ORDER BY, so the order of the ids is whatever SQLite returns.
     */
    @Query("SELECT uniqueId FROM favourites")
    suspend fun allUniqueIds(): List<String>

    @Query("SELECT EXISTS(SELECT 1 FROM favourites WHERE uniqueId = :uniqueId)")
    suspend fun isFavourite(uniqueId: String): Boolean

    @Query("SELECT streamId FROM favourites")
    suspend fun allStreamIds(): List<Int>

    /**
     * sortOrder is written into addedAtUnix. If A holds 200 and B is set to 201, B comes before A
     * in both list reads. An unknown uniqueId updates nothing.
     */
    @Query("UPDATE favourites SET addedAtUnix = :sortOrder WHERE uniqueId = :uniqueId")
    suspend fun updateOrder(
        uniqueId: String,
        sortOrder: Long,
    )
}
