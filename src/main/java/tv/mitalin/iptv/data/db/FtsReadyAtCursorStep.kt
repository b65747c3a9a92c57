/*
 * Marks the full-text index ready by replacing the meta row with ftsReady 1 and schemaVersion 2.
 * lastIndexedId is set to the shared cursor id, read when the step runs, so it includes any
 * batches that advanced it before then.
 */
package tv.mitalin.iptv.data.db

import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.jvm.internal.Ref

internal class FtsReadyAtCursorStep(
    private val `$sqlite`: SupportSQLiteDatabase,
    private val `$cursorId`: Ref.LongRef
) : suspend () -> Unit {
    override suspend fun invoke() {
        `$sqlite`
            .execSQL(
                "INSERT OR REPLACE INTO epg_fts_meta(singleton, lastIndexedId, ftsReady, schemaVersion) VALUES (1, ?, 1, ?)",
                arrayOf<Any>(`$cursorId`.element, 2)
            )
    }
}
