/*
 * Runs the favourites DAO on a RoomDatabase. The constructor builds an insertion adapter, a
 * deletion adapter and four shared statements, and each write method runs one of them inside a
 * transaction. Each read builds a RoomSQLiteQuery, runs it through DBUtil.query and maps each
 * cursor row into a FavouriteEntity by column name. observeAll hands its query to the invalidation
 * tracker, so its LiveData reloads whenever the favourites table changes. Every other method runs
 * through CoroutinesRoom.execute and resumes the given Continuation with its result.
 */
package tv.mitalin.iptv.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the favourites table, written in the form Room generates. The list reads are
 * ordered by addedAtUnix, newest first; updateOrder rewrites that value.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FavouriteDao_Impl implements FavouriteDao {
  // All statements and transactions run on this database, and observeAll takes its invalidation
  // tracker from it.
  private final RoomDatabase __db;

  // Used by insert and insertAll, and it binds all ten columns of a FavouriteEntity.
  private final EntityInsertionAdapter<FavouriteEntity> __insertionAdapterOfFavouriteEntity;

  // Only delete uses this adapter, and it binds uniqueId alone.
  private final EntityDeletionOrUpdateAdapter<FavouriteEntity> __deletionAdapterOfFavouriteEntity;

  // Each shared statement is acquired before use and released afterwards, so the compiled
  // statement can be used again rather than built on every call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUniqueId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByPlaylist;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOrder;

  // Only creates the adapter and statement objects. No SQL runs until a DAO method is called.
  public FavouriteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavouriteEntity = new EntityInsertionAdapter<FavouriteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that already has this uniqueId is deleted and the new row is
        // inserted in its place, with all ten new values. The placeholders follow the column list,
        // and bind fills them in that order.
        return "INSERT OR REPLACE INTO `favourites` (`uniqueId`,`playlistId`,`streamId`,`name`,`logoUrl`,`categoryId`,`addedAtUnix`,`tvgId`,`tvArchive`,`tvArchiveDuration`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder indexes start at 1 and must follow the column order in createQuery. If one of
      // them shifts, values end up stored under the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FavouriteEntity entity) {
        // String columns are checked for null before binding, because bindString cannot take null.
        // The long and int fields are bound directly.
        if (entity.getUniqueId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getUniqueId());
        }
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
        // addedAtUnix is the sort key of both list reads, so the value bound here decides where
        // the favourite appears.
        statement.bindLong(7, entity.getAddedAtUnix());
        if (entity.getTvgId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getTvgId());
        }
        // Both archive fields are stored through bindLong and read back with getInt.
        statement.bindLong(9, entity.getTvArchive());
        statement.bindLong(10, entity.getTvArchiveDuration());
      }
    };
    // Room's delete matches on the primary key, so only uniqueId is bound here.
    this.__deletionAdapterOfFavouriteEntity = new EntityDeletionOrUpdateAdapter<FavouriteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // If no row has the bound uniqueId, the statement deletes nothing and no error is raised.
        return "DELETE FROM `favourites` WHERE `uniqueId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FavouriteEntity entity) {
        if (entity.getUniqueId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getUniqueId());
        }
      }
    };
    // Parameter 1 is the uniqueId passed to deleteByUniqueId.
    this.__preparedStmtOfDeleteByUniqueId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favourites WHERE uniqueId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByPlaylist = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favourites WHERE playlistId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favourites";
        return _query;
      }
    };
    // The parameters bind in the order they appear in the SQL: the new addedAtUnix first, then the
    // key.
    this.__preparedStmtOfUpdateOrder = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE favourites SET addedAtUnix = ? WHERE uniqueId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final FavouriteEntity favourite, final Continuation<? super Unit> $completion) {
    // The true argument makes CoroutinesRoom run the Callable as a transaction. When the Unit it
    // returns is ready, the suspended caller resumes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If setTransactionSuccessful is not reached because insert throws, endTransaction in
        // finally rolls the transaction back, and the table stays as it was.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFavouriteEntity.insert(favourite);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAll(final List<FavouriteEntity> favourites, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // One transaction covers the whole list. If an insert throws partway through, the rows
          // already written are rolled back. An empty list commits without changing anything.
          __insertionAdapterOfFavouriteEntity.insert(favourites);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final FavouriteEntity favourite, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity's uniqueId and runs the DELETE. A favourite that is not in the
          // table is simply not found.
          __deletionAdapterOfFavouriteEntity.handle(favourite);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByUniqueId(final String uniqueId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction opens. The outer finally releases it even
        // when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUniqueId.acquire();
        // A null uniqueId binds NULL. Since uniqueId = NULL is never true in SQL, no row is
        // deleted.
        if (uniqueId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, uniqueId);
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

  @Override
  public Object deleteByPlaylist(final long playlistId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPlaylist.acquire();
        // Deletes every favourite that carries this playlistId in one statement. For example,
        // passing 3 removes all favourites of playlist 3 and none of the others.
        _stmt.bindLong(1, playlistId);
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
          __preparedStmtOfDeleteByPlaylist.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // There are no parameters to bind, and the statement empties the table in one pass.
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
  public Object updateOrder(final String uniqueId, final long sortOrder, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOrder.acquire();
        // Parameter 1 is the new addedAtUnix and parameter 2 is the key, matching the
        // SET-before-WHERE order of the SQL.
        _stmt.bindLong(1, sortOrder);
        // A null key binds NULL, which matches no row, so nothing is updated.
        if (uniqueId == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindString(2, uniqueId);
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
          __preparedStmtOfUpdateOrder.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public LiveData<List<FavouriteEntity>> observeAll() {
    final String _sql = "SELECT * FROM favourites ORDER BY addedAtUnix DESC";
    // This query object is used again on every reload of the LiveData, so it is not released after
    // each run but only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list names what the tracker watches. Any change to favourites runs call() again.
    // false means the read does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"favourites"}, false, new Callable<List<FavouriteEntity>>() {
      @Override
      @Nullable
      public List<FavouriteEntity> call() throws Exception {
        // Columns are looked up by name, so SELECT * does not depend on the table's column order.
        // getColumnIndexOrThrow fails if a column is missing.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfAddedAtUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAtUnix");
          final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgId");
          final int _cursorIndexOfTvArchive = CursorUtil.getColumnIndexOrThrow(_cursor, "tvArchive");
          final int _cursorIndexOfTvArchiveDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "tvArchiveDuration");
          // The list is sized from the row count. An empty table gives an empty list, not null.
          final List<FavouriteEntity> _result = new ArrayList<FavouriteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FavouriteEntity _item;
            final String _tmpUniqueId;
            // SQL NULL in a string column becomes a Kotlin null. Number columns are read directly
            // with getLong or getInt.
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
            final long _tmpAddedAtUnix;
            _tmpAddedAtUnix = _cursor.getLong(_cursorIndexOfAddedAtUnix);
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
            // The arguments are passed in the same order as the insert's columns.
            _item = new FavouriteEntity(_tmpUniqueId,_tmpPlaylistId,_tmpStreamId,_tmpName,_tmpLogoUrl,_tmpCategoryId,_tmpAddedAtUnix,_tmpTvgId,_tmpTvArchive,_tmpTvArchiveDuration);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released only when this Callable is collected, because the LiveData may
      // run the query again at any time while something observes it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object observeAllSnapshot(final Continuation<? super List<FavouriteEntity>> $completion) {
    final String _sql = "SELECT * FROM favourites ORDER BY addedAtUnix DESC";
    // Unlike observeAll, this query runs once, so its finally releases the statement right after
    // the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // This signal lets Room stop the running query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: a single read that does not need a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FavouriteEntity>>() {
      @Override
      @Nullable
      public List<FavouriteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueId");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfAddedAtUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAtUnix");
          final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgId");
          final int _cursorIndexOfTvArchive = CursorUtil.getColumnIndexOrThrow(_cursor, "tvArchive");
          final int _cursorIndexOfTvArchiveDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "tvArchiveDuration");
          // The mapping is the same as in observeAll, so a change to the columns has to be made in
          // both places.
          final List<FavouriteEntity> _result = new ArrayList<FavouriteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FavouriteEntity _item;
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
            final long _tmpAddedAtUnix;
            _tmpAddedAtUnix = _cursor.getLong(_cursorIndexOfAddedAtUnix);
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
            _item = new FavouriteEntity(_tmpUniqueId,_tmpPlaylistId,_tmpStreamId,_tmpName,_tmpLogoUrl,_tmpCategoryId,_tmpAddedAtUnix,_tmpTvgId,_tmpTvArchive,_tmpTvArchiveDuration);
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
  public Object allUniqueIds(final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT uniqueId FROM favourites";
    // Reads one column, so index 0 is used directly with no lookup by name.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @Nullable
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // There is one entry per row, so the list is as long as the table, and an empty table
          // gives an empty list.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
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
  public Object isFavourite(final String uniqueId, final Continuation<? super Boolean> $completion) {
    // EXISTS always returns one row holding 0 or 1, so the false branch after moveToFirst is only
    // reached if no row comes back.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM favourites WHERE uniqueId = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (uniqueId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, uniqueId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @Nullable
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Turns SQLite's integer 0 or 1 into a Boolean: any nonzero value counts as true.
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            _result = false;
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
  public Object allStreamIds(final Continuation<? super List<Integer>> $completion) {
    // There is no DISTINCT, so a streamId held by several favourites appears once for each of
    // them.
    final String _sql = "SELECT streamId FROM favourites";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      @Nullable
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
            // A NULL streamId is added to the list as a null Integer rather than being skipped.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getInt(0);
            }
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

  // Returns an empty list because every column maps straight to a String, long or int, so no type
  // converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
