/*
 * Rebuilds the full-text setup inside one transaction. It drops the two update triggers and the
 * fts4 table, and ensures the single-row meta table exists. It then resets the meta row to
 * lastIndexedId 0, ftsReady 0 and schemaVersion 2. Last, it recreates an empty fts4 table over
 * epg_programmes. If any statement throws, endTransaction runs without success being set, so
 * everything rolls back.
 */
package tv.mitalin.iptv.data.db

import androidx.sqlite.db.SupportSQLiteDatabase

internal class FtsIndexResetStep(
    private val `$sqlite`: SupportSQLiteDatabase
) : suspend () -> Unit {
    override suspend fun invoke() {
        `$sqlite`.beginTransaction()
        try {
            // Both triggers write into epg_programmes_fts, so they are dropped along with it.
            `$sqlite`.execSQL("DROP TRIGGER IF EXISTS epg_programmes_fts_bu")
            `$sqlite`.execSQL("DROP TRIGGER IF EXISTS epg_programmes_fts_au")
            `$sqlite`.execSQL("DROP TABLE IF EXISTS epg_programmes_fts")
            // CHECK (singleton = 1) allows only one row, which every INSERT OR REPLACE on this
            // table overwrites.
            `$sqlite`
                .execSQL(
                    "CREATE TABLE IF NOT EXISTS epg_fts_meta (singleton INTEGER PRIMARY KEY CHECK (singleton = 1), lastIndexedId INTEGER NOT NULL, ftsReady INTEGER NOT NULL, schemaVersion INTEGER NOT NULL)"
                )
            `$sqlite`
                .execSQL(
                    "INSERT OR REPLACE INTO epg_fts_meta(singleton, lastIndexedId, ftsReady, schemaVersion) VALUES (1, 0, 0, ?)",
                    arrayOf<Any>(2)
                )
            // content= makes this an external-content table: it holds only the index and takes
            // title and description from epg_programmes, so rows enter it only through explicit
            // inserts.
            `$sqlite`
                .execSQL(
                    "CREATE VIRTUAL TABLE IF NOT EXISTS epg_programmes_fts USING fts4(content=\"epg_programmes\", title, description, tokenize=unicode61)"
                )
            `$sqlite`.setTransactionSuccessful()
        } finally {
            `$sqlite`.endTransaction()
        }
    }
}
