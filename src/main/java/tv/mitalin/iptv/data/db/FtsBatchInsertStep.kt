/*
 * Indexes one batch into the full-text table and records progress, both in a single transaction.
 * The supplied insert statement gets the cursor id, batch end and cutoff as bind arguments. The
 * meta row then gets the batch end as lastIndexedId and schemaVersion 2. Since both writes commit
 * together or not at all, lastIndexedId cannot claim rows whose insert was rolled back.
 */
package tv.mitalin.iptv.data.db

import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.jvm.internal.Ref

internal class FtsBatchInsertStep(
    private val `$sqlite`: SupportSQLiteDatabase,
    private val `$insertSql`: String,
    private val `$cursorId`: Ref.LongRef,
    private val `$batchEnd`: Long,
    private val `$cutoffUnix`: Long
) : suspend () -> Unit {
    override suspend fun invoke() {
        `$sqlite`.beginTransaction()
        try {
            `$sqlite`
                .execSQL(
                    `$insertSql`,
                    arrayOf<Any>(`$cursorId`.element, `$batchEnd`, `$cutoffUnix`)
                )
            // ftsReady stays 0 here; only the separate ready steps set it to 1.
            `$sqlite`
                .execSQL(
                    "INSERT OR REPLACE INTO epg_fts_meta(singleton, lastIndexedId, ftsReady, schemaVersion) VALUES (1, ?, 0, ?)",
                    arrayOf<Any>(`$batchEnd`, 2)
                )
            `$sqlite`.setTransactionSuccessful()
        } finally {
            `$sqlite`.endTransaction()
        }
    }
}
