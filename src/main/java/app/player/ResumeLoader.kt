package app.player

import tv.mitalin.iptv.data.db.AppDatabase

/** Loads all resume entries from the database. */
internal class ResumeLoader(private val database: AppDatabase) {
    /**
     * Returns every resume row, with no filter by playlist or item.
     */
    suspend fun load() = database.resumeDao().getAll()
}
