/*
 * Keeps a most-recent-first history of watched channels in the channel_history table through Room.
 * The constructor builds one insert adapter and three reusable delete statements. Each write
 * method acquires its statement, runs it inside an explicit transaction and releases it. Each read
 * method acquires a query per call, maps cursor rows into ChannelHistoryEntity objects by column
 * name and releases the query when done. Ordering by lastWatchedUnix drives getRecent, getPrevious
 * and pruneToLimit, and upsert does not prune, so the caller must call pruneToLimit to keep the
 * table bounded.
 */
package tv.mitalin.iptv.data.db;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.CursorUtil;

import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the channel_history table. Right after pruneToLimit runs, the table holds at most
 * 50 rows. Every call hands the caller's Continuation to CoroutinesRoom together with a Callable that does the
 * work.
 */
public final class ChannelHistoryDao_Impl implements ChannelHistoryDao {
  /**
   * Database handle that every adapter, statement and query is built against, and that supplies
   * beginTransaction and endTransaction to the write methods.
   */
  private final RoomDatabase __db;

  /**
   * Binds one entity into an INSERT OR REPLACE, so a row that collides on a unique or primary key
   * constraint is removed and the new values take its place instead of the insert failing.
   */
  private final EntityInsertionAdapter<ChannelHistoryEntity> __insertionAdapterOfChannelHistoryEntity;

  /**
   * Compiled once and reused; each acquire must be paired with a release, which pruneToLimit does
   * in an outer finally.
   */
  private final SharedSQLiteStatement __preparedStmtOfPruneToLimit;

  /**
   * Its single parameter is rebound on every deleteByUniqueId call, after acquire and before the
   * transaction starts.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUniqueId;

  /**
   * Has no parameters, so the same acquired statement can run unchanged every time clear is
   * called.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public ChannelHistoryDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChannelHistoryEntity = new EntityInsertionAdapter<ChannelHistoryEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `channel_history` (`uniqueId`,`playlistId`,`streamId`,`name`,`logoUrl`,`categoryId`,`tvgId`,`tvArchive`,`tvArchiveDuration`,`streamUrl`,`lastWatchedUnix`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Parameter indexes 1 to 11 must follow the column order in createQuery exactly, or values
      // land in the wrong columns without any error.
      @Override
      public void bind(final SupportSQLiteStatement statement,
          final ChannelHistoryEntity entity) {
        // Nullable string fields are bound as SQL NULL when absent, because bindString cannot take
        // a null value.
        if (entity.getUniqueId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getUniqueId());
        }
        // Numeric fields are bound with bindLong whatever their entity type, so int values are
        // widened, never truncated, on the way in.
        statement.bindLong(2, entity.getPlaylistId());
        statement.bindLong(3, entity.getStreamId());
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        if (entity.getLogoUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLogoUrl());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCategoryId());
        }
        if (entity.getTvgId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTvgId());
        }
        statement.bindLong(8, entity.getTvArchive());
        statement.bindLong(9, entity.getTvArchiveDuration());
        if (entity.getStreamUrl() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStreamUrl());
        }
        // This timestamp is the only sort key the other queries use, so a larger value makes the
        // entry count as more recent.
        statement.bindLong(11, entity.getLastWatchedUnix());
      }
    };
    this.__preparedStmtOfPruneToLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps the 50 rows with the largest lastWatchedUnix and deletes the rest: with 53 rows,
        // the 3 oldest go. When several rows tie at the 50th place, the query does not fix which
        // of them survives.
        final String _query = "DELETE FROM channel_history WHERE uniqueId NOT IN (SELECT uniqueId FROM channel_history ORDER BY lastWatchedUnix DESC LIMIT 50)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUniqueId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Comparing with = means a NULL binding matches no row, so passing null deletes nothing.
        final String _query = "DELETE FROM channel_history WHERE uniqueId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row is removed.
        final String _query = "DELETE FROM channel_history";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one entry, and the true flag asks CoroutinesRoom to run the Callable as a
   * database write.
   */
  @Override
  public Object upsert(final ChannelHistoryEntity entry, final Continuation<? super Unit> $completion) {
    // Writes run through the suspending helper, which resumes $completion with the result
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // rolls the transaction back, so a failed write leaves the table unchanged.
        __db.beginTransaction();
        try {
          __insertionAdapterOfChannelHistoryEntity.insert(entry);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Trims the table to the 50 most recently watched rows in one transaction; on a table with 50
   * rows or fewer it deletes nothing.
   */
  @Override
  public Object pruneToLimit(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // Acquired outside the transaction's try so that the outer finally returns the statement
        // even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneToLimit.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPruneToLimit.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Removes the row with this uniqueId; deleting an id that is not present succeeds and changes
   * nothing.
   */
  @Override
  public Object deleteByUniqueId(final String uniqueId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUniqueId.acquire();
        // The argument is bound before the try blocks, so it is already in place when
        // executeUpdateDelete runs.
        int _argIndex = 1;
        if (uniqueId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, uniqueId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByUniqueId.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties the history in one transaction; a count taken after it completes returns 0.
   */
  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns up to 50 entries, newest first; an empty table gives an empty list, never null.
   */
  @Override
  public Object getRecent(final Continuation<? super List<ChannelHistoryEntity>> $completion) {
    final String _sql = "SELECT * FROM channel_history ORDER BY lastWatchedUnix DESC LIMIT 50";
    // The 0 is the number of bind arguments; the pooled query is handed back by release in the
    // finally below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Passed to CoroutinesRoom so that cancelling the calling coroutine can also cancel the
    // running query.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // Reads run through the cancellable suspending helper
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ChannelHistoryEntity>>() {
      @Override
      public List<ChannelHistoryEntity> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name once, before the loop, and a missing column throws here
          // rather than yielding wrong values.
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgId");
          final int _cursorIndexOfTvArchive = CursorUtil.getColumnIndexOrThrow(_cursor, "tvArchive");
          final int _cursorIndexOfTvArchiveDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "tvArchiveDuration");
          final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "streamUrl");
          final int _cursorIndexOfLastWatchedUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedUnix");
          // Sized from the row count so adding up to 50 entries does not grow the list.
          final List<ChannelHistoryEntity> _result = new ArrayList<ChannelHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChannelHistoryEntity _item;
            final String _tmpUniqueId;
            if (_cursor.isNull(_cursorIndexOfUniqueId)) {
              _tmpUniqueId = null;
            } else {
              _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            }
            final long _tmpPlaylistId;
            _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpLogoUrl;
            if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
              _tmpLogoUrl = null;
            } else {
              _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
            }
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpTvgId;
            if (_cursor.isNull(_cursorIndexOfTvgId)) {
              _tmpTvgId = null;
            } else {
              _tmpTvgId = _cursor.getString(_cursorIndexOfTvgId);
            }
            final int _tmpTvArchive;
            _tmpTvArchive = _cursor.getInt(_cursorIndexOfTvArchive);
            final int _tmpTvArchiveDuration;
            _tmpTvArchiveDuration = _cursor.getInt(_cursorIndexOfTvArchiveDuration);
            final String _tmpStreamUrl;
            if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
              _tmpStreamUrl = null;
            } else {
              _tmpStreamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
            }
            final long _tmpLastWatchedUnix;
            _tmpLastWatchedUnix = _cursor.getLong(_cursorIndexOfLastWatchedUnix);
            // Arguments follow the same column order the insert adapter binds.
            _item = new ChannelHistoryEntity(_tmpUniqueId,_tmpPlaylistId,_tmpStreamId,_tmpName,_tmpLogoUrl,_tmpCategoryId,_tmpTvgId,_tmpTvArchive,_tmpTvArchiveDuration,_tmpStreamUrl,_tmpLastWatchedUnix);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query both sit in finally, so they also run when
          // mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Looks up one entry by uniqueId and resolves to null when no row matches, including when
   * uniqueId is null, since = never matches NULL.
   */
  @Override
  public Object get(final String uniqueId,
      final Continuation<? super ChannelHistoryEntity> $completion) {
    final String _sql = "SELECT * FROM channel_history WHERE uniqueId = ?";
    // The 1 declares one bind argument, which is filled at index 1 just below before the query
    // runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uniqueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uniqueId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChannelHistoryEntity>() {
      @Override
      public ChannelHistoryEntity call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgId");
          final int _cursorIndexOfTvArchive = CursorUtil.getColumnIndexOrThrow(_cursor, "tvArchive");
          final int _cursorIndexOfTvArchiveDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "tvArchiveDuration");
          final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "streamUrl");
          final int _cursorIndexOfLastWatchedUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedUnix");
          final ChannelHistoryEntity _result;
          // moveToFirst is false on an empty result, which produces the null result; with more
          // than one match only the first row returned is read.
          if (_cursor.moveToFirst()) {
            final String _tmpUniqueId;
            if (_cursor.isNull(_cursorIndexOfUniqueId)) {
              _tmpUniqueId = null;
            } else {
              _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            }
            final long _tmpPlaylistId;
            _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpLogoUrl;
            if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
              _tmpLogoUrl = null;
            } else {
              _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
            }
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpTvgId;
            if (_cursor.isNull(_cursorIndexOfTvgId)) {
              _tmpTvgId = null;
            } else {
              _tmpTvgId = _cursor.getString(_cursorIndexOfTvgId);
            }
            final int _tmpTvArchive;
            _tmpTvArchive = _cursor.getInt(_cursorIndexOfTvArchive);
            final int _tmpTvArchiveDuration;
            _tmpTvArchiveDuration = _cursor.getInt(_cursorIndexOfTvArchiveDuration);
            final String _tmpStreamUrl;
            if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
              _tmpStreamUrl = null;
            } else {
              _tmpStreamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
            }
            final long _tmpLastWatchedUnix;
            _tmpLastWatchedUnix = _cursor.getLong(_cursorIndexOfLastWatchedUnix);
            _result = new ChannelHistoryEntity(_tmpUniqueId,_tmpPlaylistId,_tmpStreamId,_tmpName,_tmpLogoUrl,_tmpCategoryId,_tmpTvgId,_tmpTvArchive,_tmpTvArchiveDuration,_tmpStreamUrl,_tmpLastWatchedUnix);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns the most recently watched entry other than the given one. With A at 300 and B at 200,
   * excluding A gives B and excluding an unknown id gives A.
   */
  @Override
  public Object getPrevious(final String excludingUniqueId,
      final Continuation<? super ChannelHistoryEntity> $completion) {
    // If only the excluded row exists, or excludingUniqueId is null (!= NULL is never true), no
    // row qualifies and the result is null.
    final String _sql = "SELECT * FROM channel_history WHERE uniqueId != ? ORDER BY lastWatchedUnix DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (excludingUniqueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, excludingUniqueId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ChannelHistoryEntity>() {
      @Override
      public ChannelHistoryEntity call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgId");
          final int _cursorIndexOfTvArchive = CursorUtil.getColumnIndexOrThrow(_cursor, "tvArchive");
          final int _cursorIndexOfTvArchiveDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "tvArchiveDuration");
          final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "streamUrl");
          final int _cursorIndexOfLastWatchedUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedUnix");
          final ChannelHistoryEntity _result;
          // Only the first row is read; LIMIT 1 already keeps the result to at most one row.
          if (_cursor.moveToFirst()) {
            final String _tmpUniqueId;
            if (_cursor.isNull(_cursorIndexOfUniqueId)) {
              _tmpUniqueId = null;
            } else {
              _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
            }
            final long _tmpPlaylistId;
            _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
            final int _tmpStreamId;
            _tmpStreamId = _cursor.getInt(_cursorIndexOfStreamId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpLogoUrl;
            if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
              _tmpLogoUrl = null;
            } else {
              _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
            }
            final String _tmpCategoryId;
            if (_cursor.isNull(_cursorIndexOfCategoryId)) {
              _tmpCategoryId = null;
            } else {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            }
            final String _tmpTvgId;
            if (_cursor.isNull(_cursorIndexOfTvgId)) {
              _tmpTvgId = null;
            } else {
              _tmpTvgId = _cursor.getString(_cursorIndexOfTvgId);
            }
            final int _tmpTvArchive;
            _tmpTvArchive = _cursor.getInt(_cursorIndexOfTvArchive);
            final int _tmpTvArchiveDuration;
            _tmpTvArchiveDuration = _cursor.getInt(_cursorIndexOfTvArchiveDuration);
            final String _tmpStreamUrl;
            if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
              _tmpStreamUrl = null;
            } else {
              _tmpStreamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
            }
            final long _tmpLastWatchedUnix;
            _tmpLastWatchedUnix = _cursor.getLong(_cursorIndexOfLastWatchedUnix);
            _result = new ChannelHistoryEntity(_tmpUniqueId,_tmpPlaylistId,_tmpStreamId,_tmpName,_tmpLogoUrl,_tmpCategoryId,_tmpTvgId,_tmpTvArchive,_tmpTvArchiveDuration,_tmpStreamUrl,_tmpLastWatchedUnix);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns the number of rows in the history; right after pruneToLimit on a larger table this is
   * 50.
   */
  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM channel_history";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) without GROUP BY returns exactly one row, so an empty table gives 0 here, not
          // null.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * The entity needs no type converters, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
