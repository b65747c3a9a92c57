/*
 * Stores recent searches in Room, where a conflicting insert replaces the row, getRecent reads the
 * ten newest and pruneToLimit trims the table.
 */
package tv.mitalin.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Recent searches, one row per normalised query. */
@Dao
interface SearchHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: SearchHistoryEntity)

    @Query("SELECT * FROM search_history ORDER BY lastUsedUnix DESC LIMIT 10")
    suspend fun getRecent(): List<SearchHistoryEntity>

    @Query("DELETE FROM search_history")
    suspend fun clear()

    /**
     * Keeps only the fifty rows with the latest lastUsedUnix and deletes the rest, while an empty
     * table is left unchanged.
     */
    @Query("DELETE FROM search_history WHERE normalisedQuery NOT IN (SELECT normalisedQuery FROM search_history ORDER BY lastUsedUnix DESC LIMIT 50)")
    suspend fun pruneToLimit()
}
