/*
 * Replaces the single meta row with ftsReady 1, lastIndexedId 0 and schemaVersion 2, marking the
 * index ready with no indexed id recorded.
 */
package tv.mitalin.iptv.data.db

import androidx.sqlite.db.SupportSQLiteDatabase

internal class FtsReadyAtZeroStep(
    private val `$sqlite`: SupportSQLiteDatabase
) : suspend () -> Unit {
    override suspend fun invoke() {
        `$sqlite`
            .execSQL(
                "INSERT OR REPLACE INTO epg_fts_meta(singleton, lastIndexedId, ftsReady, schemaVersion) VALUES (1, 0, 1, ?)",
                arrayOf<Any>(2)
            )
    }
}
