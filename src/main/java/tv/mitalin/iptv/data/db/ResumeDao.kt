package tv.mitalin.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Resume points, one per contentId. Content ids carry their source as a prefix ("vod_",
 * "series_", "addon_movie_", "addon_series_"...), which the prefix queries select on.
 */
@Dao
interface ResumeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ResumePlaybackEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<ResumePlaybackEntity>)

    @Query("SELECT * FROM resume_playback ORDER BY updatedAtUnix DESC")
    suspend fun getAll(): List<ResumePlaybackEntity>

    @Query("SELECT * FROM resume_playback WHERE contentId LIKE :prefix || '%' ORDER BY updatedAtUnix DESC")
    suspend fun getAllByPrefix(prefix: String): List<ResumePlaybackEntity>

    @Query("SELECT * FROM resume_playback WHERE contentId LIKE :prefix || '%' ORDER BY updatedAtUnix DESC LIMIT 50")
    suspend fun getRecentByPrefix(prefix: String): List<ResumePlaybackEntity>

    /** Titles in progress first, then the rest (next-up rows), each newest first. */
    @Query("SELECT * FROM resume_playback WHERE contentId LIKE :prefix || '%' ORDER BY CASE WHEN positionMs > 0 THEN 0 ELSE 1 END, updatedAtUnix DESC LIMIT 50")
    suspend fun getContinueWatchingStreaming(prefix: String): List<ResumePlaybackEntity>

    @Query("SELECT * FROM resume_playback WHERE contentId = :contentId")
    suspend fun getResumePoint(contentId: String): ResumePlaybackEntity?

    @Query("DELETE FROM resume_playback WHERE contentId = :contentId")
    suspend fun deleteByContentId(contentId: String)

    /** Removes the other episodes of a series that were left before 90 % watched. */
    @Query("DELETE FROM resume_playback WHERE contentId LIKE :prefix || '%' AND contentId != :keepContentId AND (durationMs <= 0 OR positionMs * 100 / durationMs < 90)")
    suspend fun deleteOtherUnfinishedForSeries(prefix: String, keepContentId: String)

    @Query("DELETE FROM resume_playback")
    suspend fun deleteAll()
}
