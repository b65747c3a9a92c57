/*
 * Declares the database operations the rest of the code relies on: opening, ending and committing
 * transactions, compiling statements, running raw or argument-bound SQL, and querying into a
 * Cursor, optionally with a SupportQuery and a CancellationSignal.
 */
package app.db.config;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;

public interface SupportDatabase extends Closeable {
    void beginTransaction();

    void beginTransactionNonExclusive();

    SupportStatement compileStatement(String sql);

    void endTransaction();

    void execSQL(String sql);

    void execSQL(String sql, Object[] bindArgs);

    boolean inTransaction();

    boolean isOpen();

    boolean isWriteAheadLogging();

    Cursor query(String query);

    Cursor query(SupportQuery query);

    Cursor query(SupportQuery query,
            CancellationSignal cancellationSignal);

    void setTransactionSuccessful();
}
