/*
 * Implements PlaylistDao on a RoomDatabase. Three statement adapters, built once in the
 * constructor, turn a PlaylistEntity into bound parameters for insert, update and delete, and each
 * write method runs its adapter inside its own transaction. Each suspending read acquires a pooled
 * RoomSQLiteQuery, runs it through CoroutinesRoom.execute with a cancellation signal, maps each
 * cursor row to a PlaylistEntity column by column and then releases the statement. countDirect
 * runs the count query blocking on the caller's thread, and observeAll hands its query to the
 * invalidation tracker so the list is re-read whenever the playlists table changes. The
 * placeholder positions in each write SQL must line up with the bind indices its adapter uses.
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
 * Room DAO for the playlists table, written in the form Room generates. Lists are ordered by
 * sortOrder, then id.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaylistDao_Impl implements PlaylistDao {
  // Every query, transaction and adapter in this class runs against this database.
  private final RoomDatabase __db;

  // insertAndReturnId binds an entity to this adapter's INSERT and returns the new row id.
  private final EntityInsertionAdapter<PlaylistEntity> __insertionAdapterOfPlaylistEntity;

  // Deletes by primary key only, so only the id of the passed entity matters.
  private final EntityDeletionOrUpdateAdapter<PlaylistEntity> __deletionAdapterOfPlaylistEntity;

  // Overwrites every column of the row whose id matches the entity's id.
  private final EntityDeletionOrUpdateAdapter<PlaylistEntity> __updateAdapterOfPlaylistEntity;

  // Builds the three write adapters once, so each write call reuses them rather than building its
  // statement again.
  public PlaylistDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaylistEntity = new EntityInsertionAdapter<PlaylistEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, which lets SQLite pick a new key when id is the
        // table's integer primary key. An entity built with id 0 gets a fresh id, while a nonzero
        // id is stored as given. OR ABORT makes a key clash fail the statement instead of
        // replacing the existing row.
        return "INSERT OR ABORT INTO `playlists` (`id`,`label`,`serverUrl`,`username`,`password`,`isActive`,`isPrimary`,`type`,`epgUrl`,`sortOrder`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PlaylistEntity entity) {
        // Indices 1 to 10 follow the column list above. The id is bound as it is, and nullif in
        // the SQL decides whether it is kept.
        statement.bindLong(1, entity.getId());
        // Each nullable string is checked and bound as SQL NULL when absent. The same pattern
        // repeats for serverUrl, username, password and epgUrl at indices 3, 4, 5 and 9.
        if (entity.getLabel() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getLabel());
        }
        if (entity.getServerUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getServerUrl());
        }
        if (entity.getUsername() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUsername());
        }
        if (entity.getPassword() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPassword());
        }
        // SQLite has no boolean type, so the flags are stored as 1 for true and 0 for false. The
        // reads below map any nonzero value back to true.
        final int _tmpIsActive = entity.isActive() ? 1 : 0;
        statement.bindLong(6, _tmpIsActive);
        final int _tmpIsPrimary = entity.isPrimary() ? 1 : 0;
        statement.bindLong(7, _tmpIsPrimary);
        // type and sortOrder are plain ints widened to long for binding.
        statement.bindLong(8, entity.getType());
        if (entity.getEpgUrl() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getEpgUrl());
        }
        statement.bindLong(10, entity.getSortOrder());
      }
    };
    // Builds the delete adapter, whose only input is the entity's id.
    this.__deletionAdapterOfPlaylistEntity = new EntityDeletionOrUpdateAdapter<PlaylistEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A missing id deletes nothing and raises no error.
        return "DELETE FROM `playlists` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PlaylistEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // Builds the update adapter, which binds eleven parameters: ten column values followed by the
    // key to match.
    this.__updateAdapterOfPlaylistEntity = new EntityDeletionOrUpdateAdapter<PlaylistEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets all ten columns, including id, and matches on the id in the eleventh placeholder.
        // Binding the same id to both keeps the key unchanged. OR ABORT fails the statement on a
        // constraint clash rather than overwriting another row.
        return "UPDATE OR ABORT `playlists` SET `id` = ?,`label` = ?,`serverUrl` = ?,`username` = ?,`password` = ?,`isActive` = ?,`isPrimary` = ?,`type` = ?,`epgUrl` = ?,`sortOrder` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PlaylistEntity entity) {
        // Parameters 1 to 10 repeat the insert binding, in the order of the SET list.
        statement.bindLong(1, entity.getId());
        if (entity.getLabel() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getLabel());
        }
        if (entity.getServerUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getServerUrl());
        }
        if (entity.getUsername() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUsername());
        }
        if (entity.getPassword() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPassword());
        }
        final int _tmpIsActive = entity.isActive() ? 1 : 0;
        statement.bindLong(6, _tmpIsActive);
        final int _tmpIsPrimary = entity.isPrimary() ? 1 : 0;
        statement.bindLong(7, _tmpIsPrimary);
        statement.bindLong(8, entity.getType());
        if (entity.getEpgUrl() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getEpgUrl());
        }
        statement.bindLong(10, entity.getSortOrder());
        // Position 11 is the WHERE id; when no row has that id, the update changes nothing.
        statement.bindLong(11, entity.getId());
      }
    };
  }

  // Runs the insert on Room's executor with a transaction and resumes the caller with the new row
  // id. Because of nullif, an entity with id 0 yields the key SQLite assigned.
  @Override
  public Object insert(final PlaylistEntity playlist, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls the insert back before the exception reaches the caller.
        __db.beginTransaction();
        try {
          // Returns the row id as a boxed Long; the coroutine resumes with this value.
          final Long _result = __insertionAdapterOfPlaylistEntity.insertAndReturnId(playlist);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until the row whose id matches playlist.id has been rewritten. The affected-row count
  // from handle is dropped, so the caller cannot tell whether any row matched.
  @Override
  public Object update(final PlaylistEntity playlist, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // A constraint failure in the UPDATE OR ABORT skips the success mark, so endTransaction
        // rolls back.
        __db.beginTransaction();
        try {
          __updateAdapterOfPlaylistEntity.handle(playlist);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row with playlist.id. Passing an entity that is no longer stored completes
  // normally.
  @Override
  public Object delete(final PlaylistEntity playlist, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds only the id, so the other fields of the entity may be stale without
          // affecting the delete.
          __deletionAdapterOfPlaylistEntity.handle(playlist);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns every playlist ordered by sortOrder, then id, so playlists with equal sortOrder keep a
  // stable order by id. An empty table yields an empty list, never null.
  @Override
  public Object getAllOrdered(final Continuation<? super List<PlaylistEntity>> $completion) {
    final String _sql = "SELECT * FROM playlists ORDER BY sortOrder, id";
    // Borrows a query object from Room's shared pool with zero bind arguments. It must be released
    // when the read finishes, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets cancelling the calling coroutine cancel the running SQLite query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read runs outside a transaction on Room's query executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PlaylistEntity>>() {
      @Override
      @Nullable
      public List<PlaylistEntity> call() throws Exception {
        // The last two arguments ask for no sorted-column copy of the cursor and supply no extra
        // cancellation signal at this level.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. A column missing from
          // the result throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrimary");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfEpgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "epgUrl");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          // Sized to the cursor's row count, so the list does not grow while rows are added.
          final List<PlaylistEntity> _result = new ArrayList<PlaylistEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlaylistEntity _item;
            final long _tmpId;
            // Each row is rebuilt field by field. The nullable text columns are checked with
            // isNull first, so a SQL NULL becomes null rather than a string.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpServerUrl;
            if (_cursor.isNull(_cursorIndexOfServerUrl)) {
              _tmpServerUrl = null;
            } else {
              _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final boolean _tmpIsActive;
            final int _tmp_isActive;
            // A stored 1 becomes true and 0 becomes false; any other nonzero value also reads as
            // true.
            _tmp_isActive = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_isActive != 0;
            final boolean _tmpIsPrimary;
            final int _tmp_isPrimary;
            _tmp_isPrimary = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_isPrimary != 0;
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpEpgUrl;
            if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
              _tmpEpgUrl = null;
            } else {
              _tmpEpgUrl = _cursor.getString(_cursorIndexOfEpgUrl);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            // The arguments follow PlaylistEntity's parameter order, not the cursor's column
            // order, since the indices were looked up by name.
            _item = new PlaylistEntity(_tmpId,_tmpLabel,_tmpServerUrl,_tmpUsername,_tmpPassword,_tmpIsActive,_tmpIsPrimary,_tmpType,_tmpEpgUrl,_tmpSortOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the statement both run even if mapping throws, so the
          // pooled statement is always returned.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Blocking version of count for callers outside a coroutine. It runs on the caller's thread, and
  // Room rejects it on the main thread unless the database allows main-thread queries.
  @Override
  public int countDirect() {
    final String _sql = "SELECT COUNT(*) FROM playlists";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room throws here if the call happens inside a coroutine-based transaction, since this
    // blocking query on the current thread cannot take part in it.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // The 0 fallback covers a cursor with no first row; otherwise column 0 holds the count.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      // The boxed Integer is unboxed to the int return type.
      return _result;
    } finally {
      // Released directly in finally, because there is no executor callable to do it.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a LiveData whose value is recomputed whenever the invalidation tracker reports a
  // change to the playlists table while the LiveData has active observers.
  @Override
  public LiveData<List<PlaylistEntity>> observeAll() {
    final String _sql = "SELECT * FROM playlists ORDER BY sortOrder, id";
    // One statement serves every recomputation, so it is not released after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only playlists is watched, so writes to other tables do not trigger a reload. false runs the
    // query outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"playlists"}, false, new Callable<List<PlaylistEntity>>() {
      @Override
      @Nullable
      public List<PlaylistEntity> call() throws Exception {
        // Each recomputation opens a new cursor over the same statement.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrimary");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfEpgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "epgUrl");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          // The mapping matches getAllOrdered, so observers and one-off reads see identical
          // entities for identical rows.
          final List<PlaylistEntity> _result = new ArrayList<PlaylistEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlaylistEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpServerUrl;
            if (_cursor.isNull(_cursorIndexOfServerUrl)) {
              _tmpServerUrl = null;
            } else {
              _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final boolean _tmpIsActive;
            final int _tmp_isActive;
            _tmp_isActive = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_isActive != 0;
            final boolean _tmpIsPrimary;
            final int _tmp_isPrimary;
            _tmp_isPrimary = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_isPrimary != 0;
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpEpgUrl;
            if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
              _tmpEpgUrl = null;
            } else {
              _tmpEpgUrl = _cursor.getString(_cursorIndexOfEpgUrl);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            _item = new PlaylistEntity(_tmpId,_tmpLabel,_tmpServerUrl,_tmpUsername,_tmpPassword,_tmpIsActive,_tmpIsPrimary,_tmpType,_tmpEpgUrl,_tmpSortOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement stays bound to this callable for the
          // next recomputation.
          _cursor.close();
        }
      }

      // The shared statement goes back to the pool only when the garbage collector finalizes this
      // callable, after the LiveData is no longer reachable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the first row with isPrimary = 1, or null if no row has that flag.
  @Override
  public Object getPrimaryPlaylist(final Continuation<? super PlaylistEntity> $completion) {
    final String _sql = "SELECT * FROM playlists WHERE isPrimary = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PlaylistEntity>() {
      @Override
      @Nullable
      public PlaylistEntity call() throws Exception {
        // The statement has no arguments, so nothing is bound before the query runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrimary");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfEpgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "epgUrl");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final PlaylistEntity _result;
          // moveToFirst is false on an empty result, which leads to the null branch below; LIMIT 1
          // means at most one row is ever mapped.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpServerUrl;
            if (_cursor.isNull(_cursorIndexOfServerUrl)) {
              _tmpServerUrl = null;
            } else {
              _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final boolean _tmpIsActive;
            final int _tmp_isActive;
            _tmp_isActive = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_isActive != 0;
            final boolean _tmpIsPrimary;
            final int _tmp_isPrimary;
            _tmp_isPrimary = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_isPrimary != 0;
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpEpgUrl;
            if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
              _tmpEpgUrl = null;
            } else {
              _tmpEpgUrl = _cursor.getString(_cursorIndexOfEpgUrl);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            _result = new PlaylistEntity(_tmpId,_tmpLabel,_tmpServerUrl,_tmpUsername,_tmpPassword,_tmpIsActive,_tmpIsPrimary,_tmpType,_tmpEpgUrl,_tmpSortOrder);
          } else {
            // No primary playlist resumes the caller with null rather than throwing.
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

  // Uses the same mapping as getAllOrdered, filtered to rows stored with isActive = 1. A row
  // stored with 2 would read back as active elsewhere but is not selected here.
  @Override
  public Object getActivePlaylists(final Continuation<? super List<PlaylistEntity>> $completion) {
    final String _sql = "SELECT * FROM playlists WHERE isActive = 1 ORDER BY sortOrder, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PlaylistEntity>>() {
      @Override
      @Nullable
      public List<PlaylistEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrimary");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfEpgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "epgUrl");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          // Sized to the matching row count; an empty result gives an empty list.
          final List<PlaylistEntity> _result = new ArrayList<PlaylistEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlaylistEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpServerUrl;
            if (_cursor.isNull(_cursorIndexOfServerUrl)) {
              _tmpServerUrl = null;
            } else {
              _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final boolean _tmpIsActive;
            final int _tmp_isActive;
            _tmp_isActive = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_isActive != 0;
            final boolean _tmpIsPrimary;
            final int _tmp_isPrimary;
            _tmp_isPrimary = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_isPrimary != 0;
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpEpgUrl;
            if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
              _tmpEpgUrl = null;
            } else {
              _tmpEpgUrl = _cursor.getString(_cursorIndexOfEpgUrl);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            _item = new PlaylistEntity(_tmpId,_tmpLabel,_tmpServerUrl,_tmpUsername,_tmpPassword,_tmpIsActive,_tmpIsPrimary,_tmpType,_tmpEpgUrl,_tmpSortOrder);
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

  // Looks up one playlist by primary key and returns null when no row has that id.
  @Override
  public Object getById(final long id, final Continuation<? super PlaylistEntity> $completion) {
    final String _sql = "SELECT * FROM playlists WHERE id = ?";
    // Acquires the pooled query with room for one argument. It is bound before execution, so the
    // callable only has to read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PlaylistEntity>() {
      @Override
      @Nullable
      public PlaylistEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrimary");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfEpgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "epgUrl");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final PlaylistEntity _result;
          // At most one row can match the id, so only the first row is read.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpLabel;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _tmpLabel = null;
            } else {
              _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpServerUrl;
            if (_cursor.isNull(_cursorIndexOfServerUrl)) {
              _tmpServerUrl = null;
            } else {
              _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
            }
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpPassword;
            if (_cursor.isNull(_cursorIndexOfPassword)) {
              _tmpPassword = null;
            } else {
              _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            }
            final boolean _tmpIsActive;
            final int _tmp_isActive;
            _tmp_isActive = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_isActive != 0;
            final boolean _tmpIsPrimary;
            final int _tmp_isPrimary;
            _tmp_isPrimary = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_isPrimary != 0;
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpEpgUrl;
            if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
              _tmpEpgUrl = null;
            } else {
              _tmpEpgUrl = _cursor.getString(_cursorIndexOfEpgUrl);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            _result = new PlaylistEntity(_tmpId,_tmpLabel,_tmpServerUrl,_tmpUsername,_tmpPassword,_tmpIsActive,_tmpIsPrimary,_tmpType,_tmpEpgUrl,_tmpSortOrder);
          } else {
            // An unknown id, including 0, resumes the caller with null.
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

  // Suspending counterpart of countDirect. It runs the same SQL on Room's executor with
  // cancellation support instead of blocking the caller.
  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM playlists";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The 0 fallback covers a cursor with no first row; otherwise column 0 holds the count.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // This DAO uses no type converters, so the list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
