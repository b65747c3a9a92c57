/*
 * Implements the library queries on a RoomDatabase by handing each suspend method's work to
 * CoroutinesRoom.execute as a Callable and resuming the caller through the Continuation. Writes
 * pass true and wrap their statement in beginTransaction, setTransactionSuccessful and
 * endTransaction, so a throw rolls the change back. Reads pass false plus a CancellationSignal and
 * map cursor rows to entities. The insert adapter, delete adapter and two shared delete statements
 * are built once in the constructor and reused by every call on the instance. Each row carries
 * fifteen columns, fourteen nullable text values and the long addedAtUnix, in one fixed order
 * shared by insert and read.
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
 * Room DAO for the addon_library table, written in the form Room generates. getAll is newest
 * first.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AddonLibraryDao_Impl implements AddonLibraryDao {
  // Database that every statement, transaction and query in this class runs against.
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE used by both upsert and upsertAll, for one entity or a
  // whole list.
  private final EntityInsertionAdapter<AddonLibraryEntity> __insertionAdapterOfAddonLibraryEntity;

  // Deletes by the contentId of the given entity; none of its other fields play any part.
  private final EntityDeletionOrUpdateAdapter<AddonLibraryEntity> __deletionAdapterOfAddonLibraryEntity;

  // Shared statements are acquired before use and released in a finally block, so one compiled
  // statement can serve later calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByContentId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AddonLibraryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Bind positions 1 to 15 follow the column list in createQuery; changing the order in one
    // place and not the other would store values in the wrong columns.
    this.__insertionAdapterOfAddonLibraryEntity = new EntityInsertionAdapter<AddonLibraryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rather than failing on a constraint error, a row that clashes on a unique key is removed
        // and this one inserted in its place.
        return "INSERT OR REPLACE INTO `addon_library` (`contentId`,`type`,`id`,`name`,`poster`,`background`,`logo`,`description`,`year`,`imdbRating`,`genres`,`cast`,`director`,`runtime`,`addedAtUnix`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AddonLibraryEntity entity) {
        // Each nullable text field binds SQL NULL when absent; for example an entity with no
        // poster stores NULL in column 5.
        if (entity.getContentId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getContentId());
        }
        if (entity.getType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getType());
        }
        if (entity.getId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        if (entity.getPoster() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPoster());
        }
        if (entity.getBackground() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getBackground());
        }
        if (entity.getLogo() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLogo());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDescription());
        }
        if (entity.getYear() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getYear());
        }
        if (entity.getImdbRating() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getImdbRating());
        }
        if (entity.getGenres() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getGenres());
        }
        if (entity.getCast() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCast());
        }
        if (entity.getDirector() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDirector());
        }
        if (entity.getRuntime() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getRuntime());
        }
        // addedAtUnix is a primitive long, so it is bound with no null check; getAll sorts on this
        // column.
        statement.bindLong(15, entity.getAddedAtUnix());
      }
    };
    this.__deletionAdapterOfAddonLibraryEntity = new EntityDeletionOrUpdateAdapter<AddonLibraryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Matching on contentId alone means any entity carrying the same contentId removes the
        // stored row, whatever its other fields hold.
        return "DELETE FROM `addon_library` WHERE `contentId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AddonLibraryEntity entity) {
        if (entity.getContentId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getContentId());
        }
      }
    };
    // Same DELETE as the deletion adapter, but keyed by a bare string, so callers need no entity.
    this.__preparedStmtOfDeleteByContentId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM addon_library WHERE contentId = ?";
        return _query;
      }
    };
    // Takes no arguments, so acquire hands back a statement with nothing to bind.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM addon_library";
        return _query;
      }
    };
  }

  // Seen from Java a suspend function returns Object, either its value or the suspension marker.
  // true marks this Callable as a write.
  @Override
  public Object upsert(final AddonLibraryEntity entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // With the explicit transaction, a throw from insert skips setTransactionSuccessful, so
        // endTransaction rolls the row back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAddonLibraryEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<AddonLibraryEntity> entities, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is written in one transaction: if one insert throws, none of them stay.
          // An empty list commits with nothing changed.
          __insertionAdapterOfAddonLibraryEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final AddonLibraryEntity entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the DELETE; an entity whose contentId is not stored deletes nothing and
          // raises no error.
          __deletionAdapterOfAddonLibraryEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByContentId(final String contentId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Bound before the transaction begins. A null contentId binds NULL, and since NULL = NULL
        // is not true in SQL, no row is deleted.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByContentId.acquire();
        if (contentId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, contentId);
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
          // Released in the outer finally, so the statement is returned even when the delete or
          // the transaction throws.
          __preparedStmtOfDeleteByContentId.release(_stmt);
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
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();

        try {
          __db.beginTransaction();
          try {
            // Removes every row; on an empty table it succeeds with nothing changed.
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
  public Object getAll(final Continuation<? super List<AddonLibraryEntity>> $completion) {
    final String _sql = "SELECT * FROM addon_library ORDER BY addedAtUnix DESC";
    // Acquired with 0 bind arguments because the query has no placeholders. It is released in the
    // finally after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the calling coroutine stop the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks a read, so no transaction is opened around the query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AddonLibraryEntity>>() {
      @Override
      @Nullable
      public List<AddonLibraryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once, before the loop; a missing column throws
          // here rather than reading the wrong cell.
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
          final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfImdbRating = CursorUtil.getColumnIndexOrThrow(_cursor, "imdbRating");
          final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
          final int _cursorIndexOfCast = CursorUtil.getColumnIndexOrThrow(_cursor, "cast");
          final int _cursorIndexOfDirector = CursorUtil.getColumnIndexOrThrow(_cursor, "director");
          final int _cursorIndexOfRuntime = CursorUtil.getColumnIndexOrThrow(_cursor, "runtime");
          final int _cursorIndexOfAddedAtUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAtUnix");
          // Sized from the row count; an empty table yields an empty list, never null.
          final List<AddonLibraryEntity> _result = new ArrayList<AddonLibraryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AddonLibraryEntity _item;
            final String _tmpContentId;
            // Each text column is checked for NULL first, so an absent value comes back as null
            // rather than being read as a string.
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContentId = null;
            } else {
              _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpPoster;
            if (_cursor.isNull(_cursorIndexOfPoster)) {
              _tmpPoster = null;
            } else {
              _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            }
            final String _tmpBackground;
            if (_cursor.isNull(_cursorIndexOfBackground)) {
              _tmpBackground = null;
            } else {
              _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
            }
            final String _tmpLogo;
            if (_cursor.isNull(_cursorIndexOfLogo)) {
              _tmpLogo = null;
            } else {
              _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpYear;
            if (_cursor.isNull(_cursorIndexOfYear)) {
              _tmpYear = null;
            } else {
              _tmpYear = _cursor.getString(_cursorIndexOfYear);
            }
            final String _tmpImdbRating;
            if (_cursor.isNull(_cursorIndexOfImdbRating)) {
              _tmpImdbRating = null;
            } else {
              _tmpImdbRating = _cursor.getString(_cursorIndexOfImdbRating);
            }
            final String _tmpGenres;
            if (_cursor.isNull(_cursorIndexOfGenres)) {
              _tmpGenres = null;
            } else {
              _tmpGenres = _cursor.getString(_cursorIndexOfGenres);
            }
            final String _tmpCast;
            if (_cursor.isNull(_cursorIndexOfCast)) {
              _tmpCast = null;
            } else {
              _tmpCast = _cursor.getString(_cursorIndexOfCast);
            }
            final String _tmpDirector;
            if (_cursor.isNull(_cursorIndexOfDirector)) {
              _tmpDirector = null;
            } else {
              _tmpDirector = _cursor.getString(_cursorIndexOfDirector);
            }
            final String _tmpRuntime;
            if (_cursor.isNull(_cursorIndexOfRuntime)) {
              _tmpRuntime = null;
            } else {
              _tmpRuntime = _cursor.getString(_cursorIndexOfRuntime);
            }
            final long _tmpAddedAtUnix;
            // Read with no null check, matching the plain long bound on insert.
            _tmpAddedAtUnix = _cursor.getLong(_cursorIndexOfAddedAtUnix);
            // Arguments follow the same column order as the insert. The list keeps the query's
            // order, largest addedAtUnix first: rows added at 200 and 100 come back as 200, then
            // 100.
            _item = new AddonLibraryEntity(_tmpContentId,_tmpType,_tmpId,_tmpName,_tmpPoster,_tmpBackground,_tmpLogo,_tmpDescription,_tmpYear,_tmpImdbRating,_tmpGenres,_tmpCast,_tmpDirector,_tmpRuntime,_tmpAddedAtUnix);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally happens whether the loop
          // completes or throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object contains(final String contentId, final Continuation<? super Boolean> $completion) {
    // EXISTS yields a single row holding 1 or 0, so the answer is that integer compared with zero.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM addon_library WHERE contentId = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null contentId binds NULL, which matches no row, so the result is false.
    if (contentId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, contentId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @Nullable
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // The EXISTS query returns one row; if the cursor is still empty, the else branch
          // answers false.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            // Any nonzero value counts as true; EXISTS gives 1 when at least one row has this
            // contentId.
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

  // Returns an empty list because no type converters are used; every column is text or a long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
