/*
 * Room DAO over my_list. The REPLACE inserts overwrite any row with a clashing unique key instead
 * of failing. The deletes target one contentId or the whole table, and getAll lists the newest
 * addedAtUnix first.
 */
package tv.mitalin.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The user's bookmarked titles ("my list"). */
@Dao
interface MyListDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MyListEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<MyListEntity>)

    @Query("DELETE FROM my_list WHERE contentId = :contentId")
    suspend fun deleteByContentId(contentId: String)

    @Query("DELETE FROM my_list")
    suspend fun deleteAll()

    @Query("SELECT * FROM my_list ORDER BY addedAtUnix DESC")
    suspend fun getAll(): List<MyListEntity>

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM my_list WHERE contentId = :contentId)")
    suspend fun contains(contentId: String): Boolean
}
