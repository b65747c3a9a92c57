/*
 * Declares the Room queries for the addon_library table. Writes insert one entity or a list with
 * REPLACE, or delete by entity, by contentId or all rows. Reads list every row newest first or
 * test whether a contentId is stored. getByContentId loads the whole list and returns the first
 * entry whose contentId matches.
 */
package tv.mitalin.iptv.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The add-on library (saved movies and series), newest first. */
@Dao
interface AddonLibraryDao {

    /**
     * REPLACE makes an insert that clashes on a unique key overwrite the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: AddonLibraryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<AddonLibraryEntity>)

    @Delete
    suspend fun delete(entity: AddonLibraryEntity)

    @Query("DELETE FROM addon_library WHERE contentId = :contentId")
    suspend fun deleteByContentId(contentId: String)

    @Query("DELETE FROM addon_library")
    suspend fun deleteAll()

    /**
     * Rows with a larger addedAtUnix come first.
     */
    @Query("SELECT * FROM addon_library ORDER BY addedAtUnix DESC")
    suspend fun getAll(): List<AddonLibraryEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM addon_library WHERE contentId = :contentId)")
    suspend fun contains(contentId: String): Boolean
}

/** The stored library entry of [contentId], or null. */
suspend fun AddonLibraryDao.getByContentId(contentId: String): AddonLibraryEntity? =
    getAll().firstOrNull { it.contentId == contentId }
