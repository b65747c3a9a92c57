/*
 * Reads and writes watched-episode rows in Room, looking single rows up by contentId and listing a
 * series' rows by seriesId.
 */
package tv.mitalin.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Every method suspends. Entries are identified by contentId.
 */
@Dao
interface WatchedEpisodeDao {
    @Query("DELETE FROM watched_episodes")
    suspend fun deleteAll()

    @Query("DELETE FROM watched_episodes WHERE contentId = :contentId")
    suspend fun deleteByContentId(contentId: String)

    @Query("SELECT * FROM watched_episodes WHERE seriesId = :seriesId")
    suspend fun forSeries(seriesId: Int): List<WatchedEpisodeEntity>

    @Query("SELECT * FROM watched_episodes")
    suspend fun getAll(): List<WatchedEpisodeEntity>

    /**
     * Returns false both when no row exists and when the row has watched = 0.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM watched_episodes WHERE contentId = :contentId AND watched = 1)")
    suspend fun isWatched(contentId: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(watchedEpisode: WatchedEpisodeEntity)

    /**
     * Each conflicting row is replaced, so a contentId repeated in the list keeps its later entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(list: List<WatchedEpisodeEntity>)

    /**
     * Null means there is no row for contentId, whereas isWatched reports that case as false.
     */
    @Query("SELECT watched FROM watched_episodes WHERE contentId = :contentId")
    suspend fun watchedState(contentId: String): Boolean?
}
