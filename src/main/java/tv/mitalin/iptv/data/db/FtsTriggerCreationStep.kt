/*
 * Installs, in one transaction, two triggers that keep the external-content full-text table in
 * step when title or description change on epg_programmes. Because of IF NOT EXISTS, running the
 * step again leaves triggers that already exist unchanged. The before-trigger removes the old
 * entry and the after-trigger inserts the new values.
 */
package tv.mitalin.iptv.data.db

import androidx.sqlite.db.SupportSQLiteDatabase

internal class FtsTriggerCreationStep(
    private val `$sqlite`: SupportSQLiteDatabase
) : suspend () -> Unit {
    override suspend fun invoke() {
        `$sqlite`.beginTransaction()
        try {
            // The WHEN clause checks epg_programmes_fts_docsize, so the delete runs only for rows
            // that already have an index entry; rows not yet reached by the batches are left
            // alone.
            `$sqlite`
                .execSQL(
                    "CREATE TRIGGER IF NOT EXISTS epg_programmes_fts_bu BEFORE UPDATE OF title, description ON epg_programmes WHEN EXISTS(SELECT 1 FROM epg_programmes_fts_docsize WHERE docid = old.id) BEGIN DELETE FROM epg_programmes_fts WHERE docid = old.id; END"
                )
            // Has no WHEN clause, so any updated row is inserted into the index, including one
            // that was not indexed before.
            `$sqlite`
                .execSQL(
                    "CREATE TRIGGER IF NOT EXISTS epg_programmes_fts_au AFTER UPDATE OF title, description ON epg_programmes BEGIN INSERT INTO epg_programmes_fts(docid, title, description) VALUES (new.id, new.title, new.description); END"
                )
            `$sqlite`.setTransactionSuccessful()
        } finally {
            `$sqlite`.endTransaction()
        }
    }
}
