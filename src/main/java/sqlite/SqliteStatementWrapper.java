/*
 * Adapts an Android SQLiteStatement to SupportStatement by passing each execute call straight to
 * the wrapped statement.
 */
package sqlite;

import android.database.sqlite.SQLiteStatement;

import app.db.config.SupportStatement;

/**
 * Wraps [SQLiteStatement].
 */
public final class SqliteStatementWrapper extends SqliteProgram implements SupportStatement {
   public final SQLiteStatement statement;
   
   @Override
   public final long executeInsert() {
      // Returns the ID of the inserted row, or -1 when the insert fails.
      return this.statement.executeInsert();
   }
   
   @Override
   public final int executeUpdateDelete() {
      // Returns the number of rows the statement changed.
      return this.statement.executeUpdateDelete();
   }
   
   public SqliteStatementWrapper(SQLiteStatement statement) {
      super(statement);
      this.statement = statement;
   }
}
