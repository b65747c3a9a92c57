/*
 * Keeps the channels that were tuned to, keyed by uniqueId and ranked by lastWatchedUnix. The
 * insert never trims the table, so pruneToLimit has to run after upsert to hold the cap. getRecent
 * reads the same newest-first 50.
 */
package tv.mitalin.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The channels last tuned to, at most 50 after [pruneToLimit]. */
@Dao
interface ChannelHistoryDao {

    /**
     * Replaces any row that conflicts with the new one, so tuning to the same channel again
     * refreshes its lastWatchedUnix.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: ChannelHistoryEntity)

    /**
     * The subquery picks the 50 newest rows, and every other row is deleted. When rows tie at the
     * boundary timestamp, SQLite decides which of them stay.
     */
    @Query("DELETE FROM channel_history WHERE uniqueId NOT IN (SELECT uniqueId FROM channel_history ORDER BY lastWatchedUnix DESC LIMIT 50)")
    suspend fun pruneToLimit()

    @Query("DELETE FROM channel_history WHERE uniqueId = :uniqueId")
    suspend fun deleteByUniqueId(uniqueId: String)

    @Query("DELETE FROM channel_history")
    suspend fun clear()

    @Query("SELECT * FROM channel_history ORDER BY lastWatchedUnix DESC LIMIT 50")
    suspend fun getRecent(): List<ChannelHistoryEntity>

    @Query("SELECT * FROM channel_history WHERE uniqueId = :uniqueId")
    suspend fun get(uniqueId: String): ChannelHistoryEntity?

    @Query("SELECT * FROM channel_history WHERE uniqueId != :excludingUniqueId ORDER BY lastWatchedUnix DESC LIMIT 1")
    suspend fun getPrevious(excludingUniqueId: String): ChannelHistoryEntity?

    @Query("SELECT COUNT(*) FROM channel_history")
    suspend fun count(): Int
}
