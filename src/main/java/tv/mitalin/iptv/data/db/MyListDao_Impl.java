/*
 * Stores and reads the rows of the my_list table through Room. The constructor builds one insert
 * adapter and two shared delete statements, and the write methods reuse them. The read methods
 * build a new query on each call. Each method wraps its work in a Callable and passes it to
 * CoroutinesRoom.execute, which runs it and resumes the Continuation with the result. Writes pass
 * true to run inside a transaction, and they also open their own beginTransaction/endTransaction
 * pair, so an exception before setTransactionSuccessful leaves the table unchanged.
 */
package tv.mitalin.iptv.data.db;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.DBUtil;

import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MyListDao_Impl implements MyListDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfMyListEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByContentId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MyListDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMyListEntity = new EntityInsertionAdapter<MyListEntity>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE turns this into an upsert: a row that clashes with an existing key or
        // unique constraint replaces the old row instead of failing, so upsert and upsertAll both
        // use this one statement.
        return "INSERT OR REPLACE INTO `my_list` (`contentId`,`title`,`kind`,`itemId`,`playlistId`,`posterUrl`,`addedAtUnix`) VALUES (?,?,?,?,?,?,?)";
      }

      // Placeholders 1 to 7 follow the column order of the INSERT above. Nullable strings get
      // bindNull, and the three numeric fields always go through bindLong.
      @Override
      public void bind(final SupportSQLiteStatement statement,
          final MyListEntity entity) {
        if (entity.getContentId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getContentId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTitle());
        }
        if (entity.getKind() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getKind());
        }
        statement.bindLong(4, entity.getItemId());
        statement.bindLong(5, entity.getPlaylistId());
        if (entity.getPosterUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPosterUrl());
        }
        statement.bindLong(7, entity.getAddedAtUnix());
      }
    };
    // Shared statements are compiled once and handed out by acquire, and each caller must call
    // release in a finally block so the next call can reuse the compiled statement.
    this.__preparedStmtOfDeleteByContentId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM my_list WHERE contentId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM my_list";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final MyListEntity entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A replaced row raises no error, so calling this twice with the same entity leaves one
          // row.
          __insertionAdapterOfMyListEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<MyListEntity> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is written in one transaction, so either every entity is stored or none
          // is; an empty list writes nothing and still commits.
          __insertionAdapterOfMyListEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByContentId(final String contentId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The argument is bound before the transaction opens. A null contentId binds SQL NULL, and
        // because `contentId = NULL` is never true in SQL, that call deletes no rows.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByContentId.acquire();
        int _argIndex = 1;
        if (contentId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, contentId);
        }
        // The outer finally returns the statement to its pool even when the delete or the
        // transaction throws.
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
          __preparedStmtOfDeleteByContentId.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // No WHERE clause, so every row in my_list is removed in one statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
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
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<MyListEntity>> $completion) {
    // Newest first: a row with addedAtUnix 200 comes before one with 100. SQL gives no fixed order
    // for rows with equal values.
    final String _sql = "SELECT * FROM my_list ORDER BY addedAtUnix DESC";
    // The 0 is the number of bind arguments. RoomSQLiteQuery instances are pooled, so the release
    // in the finally below returns this one for reuse.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // Passing false means the read runs outside a transaction. The CancellationSignal lets a
    // cancelled coroutine stop the query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MyListEntity>>() {
      @Override
      public List<MyListEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop; a missing column throws
          // instead of giving -1.
          final int _columnIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _columnIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _columnIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _columnIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _columnIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _columnIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
          final int _columnIndexOfAddedAtUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAtUnix");
          // The list is sized to the row count up front; an empty table yields an empty list, not
          // null.
          final List<MyListEntity> _result = new ArrayList<MyListEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MyListEntity _item;
            final String _tmpContentId;
            if (_cursor.isNull(_columnIndexOfContentId)) {
              _tmpContentId = null;
            } else {
              _tmpContentId = _cursor.getString(_columnIndexOfContentId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_columnIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_columnIndexOfTitle);
            }
            final String _tmpKind;
            if (_cursor.isNull(_columnIndexOfKind)) {
              _tmpKind = null;
            } else {
              _tmpKind = _cursor.getString(_columnIndexOfKind);
            }
            final int _tmpItemId;
            _tmpItemId = _cursor.getInt(_columnIndexOfItemId);
            final long _tmpPlaylistId;
            _tmpPlaylistId = _cursor.getLong(_columnIndexOfPlaylistId);
            final String _tmpPosterUrl;
            if (_cursor.isNull(_columnIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_columnIndexOfPosterUrl);
            }
            final long _tmpAddedAtUnix;
            _tmpAddedAtUnix = _cursor.getLong(_columnIndexOfAddedAtUnix);
            // The constructor arguments follow the same seven-column order as the INSERT, so a
            // change to the entity's fields must be made in both places.
            _item = new MyListEntity(_tmpContentId,_tmpTitle,_tmpKind,_tmpItemId,_tmpPlaylistId,_tmpPosterUrl,_tmpAddedAtUnix);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object contains(final String contentId,
      final Continuation<? super Boolean> $completion) {
    // EXISTS returns a single row holding 1 or 0 and stops at the first match, so no matching rows
    // are loaded.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM my_list WHERE contentId = ?)";
    // The 1 is the number of bind arguments. The value is bound here, before execute, and the
    // pooled query is released in the finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (contentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contentId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            // The 1 or 0 from EXISTS maps to true or false; a NULL value gives a null Boolean.
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            // An empty cursor also gives null rather than false.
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

  // The list is empty because none of the queries above needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
