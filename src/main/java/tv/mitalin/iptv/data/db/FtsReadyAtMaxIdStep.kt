/*
 * Marks the full-text index ready by replacing the single meta row with ftsReady 1, lastIndexedId
 * set to the given maximum id, and schemaVersion 2, in one statement.
 */
package tv.mitalin.iptv.data.db

import androidx.sqlite.db.SupportSQLiteDatabase

internal class FtsReadyAtMaxIdStep(
    private val `$sqlite`: SupportSQLiteDatabase,
    private val `$maxId`: Long
) : suspend () -> Unit {
    override suspend fun invoke() {
        `$sqlite`
            .execSQL(
                "INSERT OR REPLACE INTO epg_fts_meta(singleton, lastIndexedId, ftsReady, schemaVersion) VALUES (1, ?, 1, ?)",
                arrayOf<Any>(`$maxId`, 2)
            )
    }
}
