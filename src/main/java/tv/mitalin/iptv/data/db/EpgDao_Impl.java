/*
 * Stores and queries programme-guide data in two SQLite tables through Room. epg_programmes holds
 * timed programme rows keyed by a numeric id, and epg_channel_sources maps a channel's tvg id to a
 * source id and an optional logo URL. Read methods first bind their arguments into a pooled
 * RoomSQLiteQuery on the calling thread. They then run it on Room's executor, map each cursor row
 * into an entity or projection, and close the cursor and release the query in finally blocks.
 * Write methods wrap their adapter or shared statement in an explicit begin, mark-successful, end
 * transaction, so a failure part way through rolls back the whole batch. Expiry works in id pages:
 * lastProgrammeId gives the upper bound, expiryPage walks ids up to it 500 at a time, and
 * deleteExpiredIds removes listed ids whose end time has passed.
 */
package tv.mitalin.iptv.data.db;

import androidx.room.util.StringUtil;
import androidx.room.util.DBUtil;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;

/**
 * Implements EpgDao against one RoomDatabase. Every field is final and set once in the
 * constructor. Per-call state lives only in local statements, cursors and result lists, so one
 * instance can be reused across calls.
 */
public final class EpgDao_Impl implements EpgDao {
  /**
   * The database that every query, adapter and shared statement here runs against. The write
   * methods also call its beginTransaction and endTransaction directly, so each write commits or
   * rolls back as one unit.
   */
  private final RoomDatabase __db;

  /**
   * Binds an EpgProgrammeEntity into the INSERT OR IGNORE statement below. insertAll hands it a
   * whole list, and the adapter binds and executes each element in turn on the same compiled
   * statement.
   */
  private final EntityInsertionAdapter __insertionAdapterOfEpgProgrammeEntity;

  /**
   * Binds an EpgChannelSourceEntity into the INSERT OR REPLACE statement below. Only
   * setChannelSource uses it, with a single entity per call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfEpgChannelSourceEntity;

  /**
   * Binds an EpgProgrammeEntity into an UPDATE keyed on its id. Only updateProgrammes uses it.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfEpgProgrammeEntity;

  /**
   * Holds the DELETE that removes channel-source rows no longer referenced by any programme. The
   * SQL is compiled on first acquire and reused while no other call holds it.
   */
  private final SharedSQLiteStatement __preparedStmtOfPruneChannelSources;

  /**
   * Holds the DELETE that empties epg_programmes. It is shared and reused the same way as the
   * prune statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  /**
   * Builds the three adapters and two shared statements once. Their createQuery strings are only
   * compiled when first used, so constructing the DAO does not touch the database.
   */
  public EpgDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEpgProgrammeEntity = new EntityInsertionAdapter<EpgProgrammeEntity>(__db) {
      @Override
      public String createQuery() {
        // The id goes through nullif(?, 0), so an entity with id 0 is written with a NULL id and
        // any other id is written as given. OR IGNORE makes a row that breaks a primary-key or
        // unique constraint be skipped without an error, and the rest of the batch carries on.
        return "INSERT OR IGNORE INTO `epg_programmes` (`id`,`channelTvgId`,`title`,`description`,`startUnix`,`endUnix`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final EpgProgrammeEntity entity) {
        // The raw id is bound here, and the SQL's nullif maps 0 to NULL. For example, id 0 is
        // stored as NULL and id 42 is stored as 42.
        statement.bindLong(1, entity.getId());
        // bindString does not take null, so each nullable string column is bound with bindNull
        // instead. The same pattern repeats for every string parameter in this class.
        if (entity.getChannelTvgId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getChannelTvgId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        // Start and end are primitive longs and are bound directly, with no null case. Both are
        // compared numerically by every time-range query below.
        statement.bindLong(5, entity.getStartUnix());
        statement.bindLong(6, entity.getEndUnix());
      }
    };
    this.__insertionAdapterOfEpgChannelSourceEntity = new EntityInsertionAdapter<EpgChannelSourceEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any existing row that conflicts on a primary-key or unique constraint
        // and then inserts the new one. Calling setChannelSource again for the same key therefore
        // overwrites its sourceId and logoUrl rather than failing.
        return "INSERT OR REPLACE INTO `epg_channel_sources` (`channelTvgId`,`sourceId`,`logoUrl`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final EpgChannelSourceEntity entity) {
        if (entity.getChannelTvgId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getChannelTvgId());
        }
        if (entity.getSourceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSourceId());
        }
        if (entity.getLogoUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLogoUrl());
        }
      }
    };
    this.__updateAdapterOfEpgProgrammeEntity = new EntityDeletionOrUpdateAdapter<EpgProgrammeEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation abort this statement with an exception. An entity
        // whose id matches no row updates nothing and raises no error.
        return "UPDATE OR ABORT `epg_programmes` SET `id` = ?,`channelTvgId` = ?,`title` = ?,`description` = ?,`startUnix` = ?,`endUnix` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final EpgProgrammeEntity entity) {
        // Parameter 1 writes the id back into the id column. Because parameter 7 matches on the
        // same id, the key itself never changes.
        statement.bindLong(1, entity.getId());
        if (entity.getChannelTvgId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getChannelTvgId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        statement.bindLong(5, entity.getStartUnix());
        statement.bindLong(6, entity.getEndUnix());
        // The id is bound a second time for the WHERE clause, so this statement uses seven
        // parameters for six columns.
        statement.bindLong(7, entity.getId());
      }
    };
    this.__preparedStmtOfPruneChannelSources = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The correlated NOT EXISTS keeps a source row only while at least one programme carries
        // its channelTvgId. For example, if programmes exist only for channel X, the source rows
        // for X stay and the rows for Y and Z are deleted.
        final String _query = "DELETE FROM epg_channel_sources WHERE NOT EXISTS (SELECT 1 FROM epg_programmes p WHERE p.channelTvgId=epg_channel_sources.channelTvgId)";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears programmes only. Channel-source rows survive, so running pruneChannelSources
        // afterwards finds no matching programmes and removes all of them.
        final String _query = "DELETE FROM epg_programmes";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<EpgProgrammeEntity> items, final Continuation<? super Unit> $completion) {
    // Inserts the whole list in one transaction. Conflicting rows are skipped by OR IGNORE and do
    // not throw. Any other exception escapes before setTransactionSuccessful, so endTransaction
    // rolls back every row of the batch. An empty list commits an empty transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The transaction must start before insert so that all rows commit together. Without it,
        // each insert would commit on its own, and a mid-list failure would leave the earlier rows
        // in place.
        __db.beginTransaction();
        try {
          __insertionAdapterOfEpgProgrammeEntity.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object setChannelSource(final EpgChannelSourceEntity source, final Continuation<? super Unit> $completion) {
    // Writes one channel-source row in its own transaction. The true flag asks Room to run the
    // callable in its transaction context.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfEpgChannelSourceEntity.insert(source);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upcomingScheduleEnds(final List<String> channelTvgIds, final long afterUnix,
      final Continuation<? super List<Long>> $completion) {
    // Produces the latest end time per channel among the given ids, counting only programmes that
    // end after afterUnix. The rows carry no channel id, and a channel with no qualifying
    // programme contributes no element. The returned list can therefore be shorter than the input
    // and is not aligned with it.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT MAX(endUnix) FROM epg_programmes\n");
    _stringBuilder.append("        WHERE channelTvgId IN (");
    final int _inputSize = channelTvgIds.size();
    // Appends one comma-separated ? per id. With three ids the text becomes IN (?,?,?). The
    // placeholder count has to be fixed before the statement is acquired.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND endUnix > ");
    _stringBuilder.append("?");
    _stringBuilder.append(" GROUP BY channelTvgId");
    final String _sql = _stringBuilder.toString();
    // One slot per channel id plus one for afterUnix. For example, three ids give four arguments.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : channelTvgIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The bound ids fill positions 1 to n, so afterUnix always goes in position n+1, whatever the
    // loop left in _argIndex.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, afterUnix);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // The statement is already fully bound at this point. The callable only runs it, and false
    // marks this read as not needing a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each row holds one MAX(endUnix). Column 0 is read as a nullable Long, so a NULL
          // aggregate becomes a null element rather than 0.
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Long _item_1;
            if (_cursor.isNull(0)) {
              _item_1 = null;
            } else {
              _item_1 = _cursor.getLong(0);
            }
            _result.add(_item_1);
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
  public Object getNowProgramme(final String channelTvgId, final long atUnix,
      final Continuation<? super EpgProgrammeEntity> $completion) {
    // Finds a programme airing at atUnix on a half-open interval: start at or before the instant,
    // end strictly after it. For a programme from 1000 to 2000, atUnix 1000 matches, 1999 matches
    // and 2000 does not. A null channelTvgId binds NULL, which equals nothing, so the result is
    // null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM epg_programmes\n        WHERE channelTvgId = ? AND startUnix <= ? AND endUnix > ?\n        LIMIT 1\n    ", 3);
    int _argIndex = 1;
    if (channelTvgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelTvgId);
    }
    _argIndex = 2;
    // atUnix fills both the start and end comparisons, which is why it is bound at positions 2 and
    // 3.
    _statement.bindLong(_argIndex, atUnix);
    _argIndex = 3;
    _statement.bindLong(_argIndex, atUnix);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EpgProgrammeEntity>() {
      @Override
      public EpgProgrammeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * returns columns in table order, so indexes are looked up by name.
          // getColumnIndexOrThrow throws if the table lacks one of the six columns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChannelTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelTvgId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfStartUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "startUnix");
          final int _cursorIndexOfEndUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "endUnix");
          final EpgProgrammeEntity _result;
          // No matching row yields a null result rather than an exception.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(_cursorIndexOfChannelTvgId)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(_cursorIndexOfChannelTvgId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(_cursorIndexOfStartUnix);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(_cursorIndexOfEndUnix);
            _result = new EpgProgrammeEntity(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpDescription,_tmpStartUnix,_tmpEndUnix);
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

  @Override
  public Object getNextProgramme(final String channelTvgId, final long afterUnix,
      final Continuation<? super EpgProgrammeEntity> $completion) {
    // Returns the earliest programme starting strictly after afterUnix. For example, with starts
    // at 1000, 2000 and 3000 and afterUnix 2000, the programme at 3000 is returned, because 2000
    // itself is excluded.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM epg_programmes\n        WHERE channelTvgId = ? AND startUnix > ?\n        ORDER BY startUnix ASC LIMIT 1\n    ", 2);
    int _argIndex = 1;
    if (channelTvgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelTvgId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, afterUnix);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EpgProgrammeEntity>() {
      @Override
      public EpgProgrammeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChannelTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelTvgId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfStartUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "startUnix");
          final int _cursorIndexOfEndUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "endUnix");
          final EpgProgrammeEntity _result;
          // An empty cursor maps to null, which signals that no later programme is stored for the
          // channel.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(_cursorIndexOfChannelTvgId)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(_cursorIndexOfChannelTvgId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(_cursorIndexOfStartUnix);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(_cursorIndexOfEndUnix);
            _result = new EpgProgrammeEntity(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpDescription,_tmpStartUnix,_tmpEndUnix);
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

  @Override
  public Object getTimelineWindowForChannels(final List<String> channelTvgIds, final long fromUnix,
      final long toUnix, final Continuation<? super List<EpgProgrammeEntity>> $completion) {
    // Loads every programme on the listed channels that overlaps the window from fromUnix to
    // toUnix. Rows come back grouped by channel and, within a channel, in start order.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM epg_programmes\n");
    _stringBuilder.append("        WHERE channelTvgId IN (");
    final int _inputSize = channelTvgIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Both bounds are inclusive. With fromUnix 1000 and toUnix 2000, a programme from 500 to 1000
    // is included because its end equals the start of the window. A programme from 2000 to 2500 is
    // included because its start equals the end of the window. With an empty id list the IN clause
    // is empty and no rows match.
    _stringBuilder.append(") AND endUnix >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND startUnix <= ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY channelTvgId, startUnix ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // Two fixed slots, fromUnix and toUnix, follow the ids. For example, four channels give six
    // arguments.
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : channelTvgIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // After n ids, fromUnix sits at n+1 and toUnix at n+2, in the same order as the ? marks in the
    // SQL.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, fromUnix);
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, toUnix);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgProgrammeEntity>>() {
      @Override
      public List<EpgProgrammeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChannelTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelTvgId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfStartUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "startUnix");
          final int _cursorIndexOfEndUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "endUnix");
          // The cursor's row count pre-sizes the list, so the loop only appends and never resizes.
          final List<EpgProgrammeEntity> _result = new ArrayList<EpgProgrammeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpgProgrammeEntity _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(_cursorIndexOfChannelTvgId)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(_cursorIndexOfChannelTvgId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(_cursorIndexOfStartUnix);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(_cursorIndexOfEndUnix);
            _item_1 = new EpgProgrammeEntity(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpDescription,_tmpStartUnix,_tmpEndUnix);
            _result.add(_item_1);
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
  public Object getTimelineProjectionForChannels(final List<String> channelTvgIds,
      final long fromUnix, final long toUnix, final Continuation<? super List<EpgTimelineProgramme>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("\n");
    // Uses the same window and ordering as getTimelineWindowForChannels but selects five named
    // columns and no description. Each row is mapped into the smaller EpgTimelineProgramme.
    _stringBuilder.append("        SELECT id, channelTvgId, title, startUnix, endUnix\n");
    _stringBuilder.append("        FROM epg_programmes\n");
    _stringBuilder.append("        WHERE channelTvgId IN (");
    final int _inputSize = channelTvgIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND endUnix >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND startUnix <= ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY channelTvgId, startUnix ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : channelTvgIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, fromUnix);
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, toUnix);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgTimelineProgramme>>() {
      @Override
      public List<EpgTimelineProgramme> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpgTimelineProgramme> _result = new ArrayList<EpgTimelineProgramme>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpgTimelineProgramme _item_1;
            final long _tmpId;
            // Columns are read by position, 0 to 4, matching the order of the SELECT list.
            // Reordering the SELECT without changing these indexes would put values into the wrong
            // fields.
            _tmpId = _cursor.getLong(0);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(1)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(1);
            }
            final String _tmpTitle;
            if (_cursor.isNull(2)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(2);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(3);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(4);
            _item_1 = new EpgTimelineProgramme(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpStartUnix,_tmpEndUnix);
            _result.add(_item_1);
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
  public Object hasProgramme(final String channelTvgId, final long startUnix, final long endUnix,
      final Continuation<? super Boolean> $completion) {
    // Checks for a programme with exactly this channel, start and end. This is an equality test on
    // all three values, not an overlap test.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM epg_programmes WHERE channelTvgId = ? AND startUnix = ? AND endUnix = ?)", 3);
    int _argIndex = 1;
    if (channelTvgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelTvgId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, startUnix);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endUnix);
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
            // EXISTS yields 0 or 1, which maps to false or true. A NULL column or an empty cursor
            // gives a null Boolean.
            _result = _tmp == null ? null : _tmp != 0;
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

  @Override
  public Object searchProgrammes(final String query, final int limit,
      final Continuation<? super List<EpgProgrammeEntity>> $completion) {
    // Matches titles containing the query anywhere. The '%' || ? || '%' wrapping turns "news" into
    // %news%. SQLite's LIKE is case-insensitive for ASCII letters by default, and any % or _
    // inside query also acts as a wildcard. A null query makes the LIKE NULL, so no rows match.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM epg_programmes\n        WHERE title LIKE '%' || ? || '%'\n        ORDER BY startUnix ASC\n        LIMIT ?\n    ", 2);
    int _argIndex = 1;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 2;
    // The limit is bound as a parameter. In SQLite a negative LIMIT means no limit, so passing -1
    // returns every match in start order.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgProgrammeEntity>>() {
      @Override
      public List<EpgProgrammeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChannelTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelTvgId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfStartUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "startUnix");
          final int _cursorIndexOfEndUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "endUnix");
          final List<EpgProgrammeEntity> _result = new ArrayList<EpgProgrammeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpgProgrammeEntity _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(_cursorIndexOfChannelTvgId)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(_cursorIndexOfChannelTvgId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(_cursorIndexOfStartUnix);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(_cursorIndexOfEndUnix);
            _item_1 = new EpgProgrammeEntity(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpDescription,_tmpStartUnix,_tmpEndUnix);
            _result.add(_item_1);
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
  public Object getCatchupHistory(final String channelTvgId, final long startFromUnix,
      final long startToUnix, final int limit, final Continuation<? super List<EpgTimelineProgramme>> $completion) {
    // Lists programmes on one channel whose start falls in a half-open range, newest first, up to
    // limit rows. With startFromUnix 1000 and startToUnix 2000, a start of 1000 is included and a
    // start of 2000 is not.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id, channelTvgId, title, startUnix, endUnix FROM epg_programmes\n        WHERE channelTvgId = ? AND startUnix >= ? AND startUnix < ?\n        ORDER BY startUnix DESC LIMIT ?", 4);
    int _argIndex = 1;
    if (channelTvgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelTvgId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, startFromUnix);
    _argIndex = 3;
    _statement.bindLong(_argIndex, startToUnix);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgTimelineProgramme>>() {
      @Override
      public List<EpgTimelineProgramme> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpgTimelineProgramme> _result = new ArrayList<EpgTimelineProgramme>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // The five columns are read by position, in the same layout as the other
            // EpgTimelineProgramme projections in this class.
            final EpgTimelineProgramme _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(0);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(1)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(1);
            }
            final String _tmpTitle;
            if (_cursor.isNull(2)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(2);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(3);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(4);
            _item = new EpgTimelineProgramme(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpStartUnix,_tmpEndUnix);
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
  public Object getUpcomingGuide(final String channelTvgId, final long startFromUnix,
      final long startToUnix, final int limit, final Continuation<? super List<EpgTimelineProgramme>> $completion) {
    // Lists programmes on one channel whose start lies within an inclusive range, earliest first,
    // up to limit rows. Unlike getCatchupHistory, a start equal to startToUnix is included.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id, channelTvgId, title, startUnix, endUnix FROM epg_programmes\n        WHERE channelTvgId = ? AND startUnix >= ? AND startUnix <= ?\n        ORDER BY startUnix ASC LIMIT ?", 4);
    int _argIndex = 1;
    if (channelTvgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelTvgId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, startFromUnix);
    _argIndex = 3;
    _statement.bindLong(_argIndex, startToUnix);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgTimelineProgramme>>() {
      @Override
      public List<EpgTimelineProgramme> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpgTimelineProgramme> _result = new ArrayList<EpgTimelineProgramme>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpgTimelineProgramme _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(0);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(1)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(1);
            }
            final String _tmpTitle;
            if (_cursor.isNull(2)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(2);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(3);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(4);
            _item = new EpgTimelineProgramme(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpStartUnix,_tmpEndUnix);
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
  public Object expiryPage(final long afterId, final long maxId, final Continuation<? super List<EpgExpiryRow>> $completion) {
    // Returns one page of at most 500 id and endUnix pairs, with ids in the range above afterId up
    // to and including maxId, in ascending order. For example, afterId 0 and maxId 1200 return ids
    // 1 to 500 when those ids all exist. Passing the last id of each page as the next afterId
    // walks the range without gaps or repeats.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id, endUnix FROM epg_programmes WHERE id > ? AND id <= ? ORDER BY id LIMIT 500", 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, afterId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, maxId);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgExpiryRow>>() {
      @Override
      public List<EpgExpiryRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Both columns are primitive longs, read by position: 0 is the id and 1 is endUnix.
          final List<EpgExpiryRow> _result = new ArrayList<EpgExpiryRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpgExpiryRow _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(0);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(1);
            _item = new EpgExpiryRow(_tmpId,_tmpEndUnix);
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
  public Object lastProgrammeId(final Continuation<? super Long> $completion) {
    // COALESCE turns the NULL MAX of an empty table into 0. An empty table therefore reports 0,
    // and an expiryPage call with maxId 0 returns nothing.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COALESCE(MAX(id), 0) FROM epg_programmes", 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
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

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    // Empties epg_programmes in a transaction through the shared prepared statement. Channel
    // sources are left untouched.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction opens and released in the outer
        // finally. Releasing it even when the delete throws lets the next clearAll reuse the
        // compiled statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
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
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object pruneChannelSources(final Continuation<? super Unit> $completion) {
    // Runs the correlated prune DELETE in its own transaction. It removes only source rows whose
    // channel has no programme at that moment, so it reflects whatever programmes remain after
    // earlier deletes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneChannelSources.acquire();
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
          __preparedStmtOfPruneChannelSources.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateProgrammes(final List<EpgProgrammeEntity> items, final Continuation<? super Unit> $completion) {
    // Applies every entity's UPDATE in one transaction. If one update aborts on a constraint, the
    // exception skips setTransactionSuccessful and all updates in the list are rolled back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfEpgProgrammeEntity.handleMultiple(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteProgrammes(final List<Long> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The SQL is built inside the callable because the number of placeholders depends on the
        // list size. A list of 3 ids produces WHERE id IN (?,?,?).
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("DELETE FROM epg_programmes WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The statement is compiled fresh for each call rather than taken from a shared statement,
        // since its text changes with the number of ids.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Long _item : ids) {
          // A null element binds NULL. NULL equals nothing under IN, so it deletes no row.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        // Binding happens before the transaction begins. Only the execution of the DELETE sits
        // inside the transaction.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteExpiredIds(final List<Long> ids, final long cutoffUnix,
      final Continuation<? super Integer> $completion) {
    // Deletes only those listed ids whose programme ended strictly before cutoffUnix, and returns
    // how many rows were removed. Listed ids that are still current are kept.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("DELETE FROM epg_programmes WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // The extra endUnix condition re-checks expiry at delete time. With cutoff 1000, a listed
        // row ending at 999 is deleted and one ending at 1000 stays.
        _stringBuilder.append(") AND endUnix < ");
        _stringBuilder.append("?");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Long _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        // cutoffUnix takes the slot after the last id. For example, with five ids it goes in
        // position 6.
        _argIndex = 1 + _inputSize;
        _stmt.bindLong(_argIndex, cutoffUnix);
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns the number of rows it removed, so 0 means no listed id was
          // both present and expired.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object channelLogos(final List<String> channelTvgIds, final Continuation<? super List<EpgChannelSourceEntity>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM epg_channel_sources WHERE channelTvgId IN (");
    final int _inputSize = channelTvgIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND logoUrl IS NOT NULL");
    final String _sql = _stringBuilder.toString();
    // This query has no fixed parameters, so the argument count equals the number of ids.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : channelTvgIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgChannelSourceEntity>>() {
      @Override
      public List<EpgChannelSourceEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * on epg_channel_sources means the three columns are located by name before the
          // loop.
          final int _cursorIndexOfChannelTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelTvgId");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final List<EpgChannelSourceEntity> _result = new ArrayList<EpgChannelSourceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpgChannelSourceEntity _item_1;
            final String _tmpChannelTvgId;
            if (_cursor.isNull(_cursorIndexOfChannelTvgId)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(_cursorIndexOfChannelTvgId);
            }
            final String _tmpSourceId;
            if (_cursor.isNull(_cursorIndexOfSourceId)) {
              _tmpSourceId = null;
            } else {
              _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            }
            final String _tmpLogoUrl;
            if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
              _tmpLogoUrl = null;
            } else {
              _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
            }
            _item_1 = new EpgChannelSourceEntity(_tmpChannelTvgId,_tmpSourceId,_tmpLogoUrl);
            _result.add(_item_1);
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
  public Object sportsChannelIds(final Continuation<? super List<String>> $completion) {
    // Returns every distinct channelTvgId that has at least one programme row. The query applies
    // no other filter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT DISTINCT channelTvgId FROM epg_programmes", 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
  public Object sportsSourceChannelIds(final Continuation<? super List<String>> $completion) {
    // Returns the channelTvgId of every row in epg_channel_sources, in no specified order and
    // without DISTINCT.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT channelTvgId FROM epg_channel_sources", 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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

  /**
   * Finds up to 200 programmes on the listed channels that overlap the range from fromUnix to
   * toUnix, have an id above afterId, pass the chunk-or-title group, and contain at least one of
   * the bound keywords.
   */
  @Override
  public Object sportsMatchCandidates(final List<String> channelTvgIds, final String a,
      final String når, final String b, final String innledende, final long fromUnix,
      final long toUnix, final long chunkStart, final long chunkEnd, final String titleA,
      final String descriptionA, final long afterId, final Continuation<? super List<SportsProgramme>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // The description is cut to its first 1200 characters both in the output and in the keyword
    // text. A keyword that appears only beyond character 1200 does not match.
    _stringBuilder.append("SELECT id, channelTvgId, title, substr(description,1,1200) AS description, startUnix, endUnix\n");
    _stringBuilder.append("        FROM epg_programmes WHERE channelTvgId IN (");
    final int _inputSize = channelTvgIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // id > afterId gives keyset paging. Each call resumes after the last id of the previous page.
    _stringBuilder.append(") AND id > ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    // Both comparisons are strict, so a programme only touching the range does not count. With
    // fromUnix 1000 and toUnix 2000, a programme from 500 to 1000 is excluded and one from 999 to
    // 1001 is included.
    _stringBuilder.append("        AND endUnix > ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND startUnix < ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    // A row passes this group if it starts inside the chunk, counted inclusively at both ends, or
    // if its title contains titleA or its description contains descriptionA. With chunkStart=1000
    // and chunkEnd=2000, starts of 1000 and 2000 both qualify.
    _stringBuilder.append("        AND (startUnix BETWEEN ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ");
    _stringBuilder.append("?");
    // The title and description checks use instr without lower(), so unlike the keyword clauses
    // below they are case-sensitive.
    _stringBuilder.append(" OR instr(title,");
    _stringBuilder.append("?");
    _stringBuilder.append(")>0 OR instr(description,");
    _stringBuilder.append("?");
    _stringBuilder.append(")>0)");
    _stringBuilder.append("\n");
    // The keyword text is title, a space, then the truncated description, all lowercased, and so
    // is each keyword, so matching ignores case. If title or description is NULL, the
    // concatenation is NULL, instr returns NULL, and the row fails this group.
    _stringBuilder.append("        AND (instr(lower(title || ' ' || substr(description,1,1200)),lower(");
    _stringBuilder.append("?");
    _stringBuilder.append("))>0");
    _stringBuilder.append("\n");
    // The keywords bound from når, b and innledende each count only when not equal to ''. A NULL
    // keyword makes the <> test NULL, so its branch never matches. The keyword bound from a has no
    // such guard.
    _stringBuilder.append("          OR (");
    _stringBuilder.append("?");
    _stringBuilder.append("<>'' AND instr(lower(title || ' ' || substr(description,1,1200)),lower(");
    _stringBuilder.append("?");
    _stringBuilder.append("))>0)");
    _stringBuilder.append("\n");
    _stringBuilder.append("          OR (");
    _stringBuilder.append("?");
    _stringBuilder.append("<>'' AND instr(lower(title || ' ' || substr(description,1,1200)),lower(");
    _stringBuilder.append("?");
    _stringBuilder.append("))>0)");
    _stringBuilder.append("\n");
    _stringBuilder.append("          OR (");
    _stringBuilder.append("?");
    _stringBuilder.append("<>'' AND instr(lower(title || ' ' || substr(description,1,1200)),lower(");
    _stringBuilder.append("?");
    _stringBuilder.append("))>0))");
    _stringBuilder.append("\n");
    // Rows come in ascending id order, capped at 200. The id of the last row is what a caller
    // passes as afterId to fetch the next page.
    _stringBuilder.append("        ORDER BY id LIMIT 200");
    final String _sql = _stringBuilder.toString();
    // 14 fixed placeholders follow the ids. That is five longs (afterId, fromUnix, toUnix,
    // chunkStart, chunkEnd), titleA and descriptionA, a once, and the other three keywords twice
    // each. With 3 channel ids the statement has 17 arguments.
    final int _argCount = 14 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : channelTvgIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // After the n channel ids, the five longs follow in SQL order: afterId, fromUnix, toUnix,
    // chunkStart, chunkEnd. Their positions run from n+1 to n+5.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, afterId);
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, fromUnix);
    _argIndex = 3 + _inputSize;
    _statement.bindLong(_argIndex, toUnix);
    _argIndex = 4 + _inputSize;
    _statement.bindLong(_argIndex, chunkStart);
    _argIndex = 5 + _inputSize;
    _statement.bindLong(_argIndex, chunkEnd);
    _argIndex = 6 + _inputSize;
    // titleA and descriptionA fill the instr(title, ?) and instr(description, ?) placeholders, in
    // that order.
    if (titleA == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, titleA);
    }
    _argIndex = 7 + _inputSize;
    if (descriptionA == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, descriptionA);
    }
    _argIndex = 8 + _inputSize;
    // a fills the single unguarded keyword slot at position n+8.
    if (a == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, a);
    }
    _argIndex = 9 + _inputSize;
    // når appears twice in the SQL, once in the <>'' guard and once inside instr, so it is bound
    // at n+9 and again at n+10. b and innledende repeat the same pattern below.
    if (når == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, når);
    }
    _argIndex = 10 + _inputSize;
    if (når == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, når);
    }
    _argIndex = 11 + _inputSize;
    if (b == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, b);
    }
    _argIndex = 12 + _inputSize;
    if (b == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, b);
    }
    _argIndex = 13 + _inputSize;
    if (innledende == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, innledende);
    }
    _argIndex = 14 + _inputSize;
    if (innledende == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, innledende);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // The bound statement runs as a plain read. Each row becomes a SportsProgramme carrying the
    // truncated description.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SportsProgramme>>() {
      @Override
      public List<SportsProgramme> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<SportsProgramme> _result = new ArrayList<SportsProgramme>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SportsProgramme _item_1;
            final long _tmpId;
            // Columns are read by position 0 to 5, matching the SELECT list. Position 3 is the
            // aliased, truncated description.
            _tmpId = _cursor.getLong(0);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(1)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(1);
            }
            final String _tmpTitle;
            if (_cursor.isNull(2)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(2);
            }
            final String _tmpDescription;
            if (_cursor.isNull(3)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(3);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(4);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(5);
            _item_1 = new SportsProgramme(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpDescription,_tmpStartUnix,_tmpEndUnix);
            _result.add(_item_1);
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
   * Like sportsMatchCandidates, but with no chunk or title group and no overlap test. A row
   * qualifies only by its start time, id above afterId, and the keyword group.
   */
  @Override
  public Object sportsTimedCandidates(final List<String> channelTvgIds, final String a,
      final String når, final String b, final String innledende, final long fromUnix,
      final long toUnix, final long afterId, final Continuation<? super List<SportsProgramme>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT id, channelTvgId, title, substr(description,1,1200) AS description, startUnix, endUnix\n");
    // INDEXED BY forces SQLite to plan the query on the named index. If that index does not exist,
    // SQLite fails the statement with an error rather than choosing another plan.
    _stringBuilder.append("        FROM epg_programmes INDEXED BY index_epg_programmes_channel_start_end\n");
    _stringBuilder.append("        WHERE channelTvgId IN (");
    final int _inputSize = channelTvgIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // BETWEEN is inclusive at both ends. With fromUnix 1000 and toUnix 2000, starts of 1000 and
    // 2000 both qualify, and a programme that started at 900 and is still running does not.
    _stringBuilder.append(") AND startUnix BETWEEN ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND id > ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        AND (instr(lower(title || ' ' || substr(description,1,1200)),lower(");
    _stringBuilder.append("?");
    _stringBuilder.append("))>0");
    _stringBuilder.append("\n");
    _stringBuilder.append("          OR (");
    _stringBuilder.append("?");
    _stringBuilder.append("<>'' AND instr(lower(title || ' ' || substr(description,1,1200)),lower(");
    _stringBuilder.append("?");
    _stringBuilder.append("))>0)");
    _stringBuilder.append("\n");
    _stringBuilder.append("          OR (");
    _stringBuilder.append("?");
    _stringBuilder.append("<>'' AND instr(lower(title || ' ' || substr(description,1,1200)),lower(");
    _stringBuilder.append("?");
    _stringBuilder.append("))>0)");
    _stringBuilder.append("\n");
    _stringBuilder.append("          OR (");
    _stringBuilder.append("?");
    _stringBuilder.append("<>'' AND instr(lower(title || ' ' || substr(description,1,1200)),lower(");
    _stringBuilder.append("?");
    _stringBuilder.append("))>0))");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY id LIMIT 200");
    final String _sql = _stringBuilder.toString();
    // Ten fixed slots follow the ids: fromUnix, toUnix and afterId, a once, and the other three
    // keywords twice each. For example, two channels give 12 arguments.
    final int _argCount = 10 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : channelTvgIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The longs go in SQL order, fromUnix then toUnix then afterId, at positions n+1 to n+3. The
    // keywords start at n+4.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, fromUnix);
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, toUnix);
    _argIndex = 3 + _inputSize;
    _statement.bindLong(_argIndex, afterId);
    _argIndex = 4 + _inputSize;
    if (a == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, a);
    }
    _argIndex = 5 + _inputSize;
    if (når == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, når);
    }
    _argIndex = 6 + _inputSize;
    if (når == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, når);
    }
    _argIndex = 7 + _inputSize;
    if (b == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, b);
    }
    _argIndex = 8 + _inputSize;
    if (b == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, b);
    }
    _argIndex = 9 + _inputSize;
    if (innledende == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, innledende);
    }
    _argIndex = 10 + _inputSize;
    if (innledende == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, innledende);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SportsProgramme>>() {
      @Override
      public List<SportsProgramme> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<SportsProgramme> _result = new ArrayList<SportsProgramme>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SportsProgramme _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(0);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(1)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(1);
            }
            final String _tmpTitle;
            if (_cursor.isNull(2)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(2);
            }
            final String _tmpDescription;
            if (_cursor.isNull(3)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(3);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(4);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(5);
            // Each row becomes a SportsProgramme with the description already cut to 1200
            // characters by the SQL.
            _item_1 = new SportsProgramme(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpDescription,_tmpStartUnix,_tmpEndUnix);
            _result.add(_item_1);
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
   * Lists programmes on the listed channels that overlap the range from fromUnix to weekEnd.
   * Results are sorted by channel, then start, then end, and capped at limit rows in total.
   */
  @Override
  public Object sportsDiscoveryListings(final List<String> channelTvgIds, final long fromUnix,
      final long weekEnd, final int limit, final Continuation<? super List<EpgTimelineProgramme>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT id, channelTvgId, title, startUnix, endUnix\n");
    _stringBuilder.append("        FROM epg_programmes INDEXED BY index_epg_programmes_channel_start_end\n");
    _stringBuilder.append("        WHERE channelTvgId IN (");
    final int _inputSize = channelTvgIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The overlap test is strict on both sides. With fromUnix 1000 and weekEnd 2000, a programme
    // from 2000 to 2100 is excluded and one from 1999 to 2100 is included.
    _stringBuilder.append(") AND startUnix < ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND endUnix > ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    // The LIMIT applies across all channels together. Because rows are sorted by channel first,
    // the earliest channels in sort order can use up the whole limit.
    _stringBuilder.append("        ORDER BY channelTvgId, startUnix, endUnix LIMIT ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 3 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : channelTvgIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // weekEnd is bound before fromUnix, the reverse of the parameter list, because the startUnix <
    // ? test comes first in the SQL.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, weekEnd);
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, fromUnix);
    _argIndex = 3 + _inputSize;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgTimelineProgramme>>() {
      @Override
      public List<EpgTimelineProgramme> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpgTimelineProgramme> _result = new ArrayList<EpgTimelineProgramme>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpgTimelineProgramme _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(0);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(1)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(1);
            }
            final String _tmpTitle;
            if (_cursor.isNull(2)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(2);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(3);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(4);
            _item_1 = new EpgTimelineProgramme(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpStartUnix,_tmpEndUnix);
            _result.add(_item_1);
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
  public Object hasActiveProgrammes(final long nowUnix, final Continuation<? super Integer> $completion) {
    // Reports whether any programme on any channel ends after nowUnix. The result is the EXISTS
    // value, 1 or 0, returned as an Integer rather than a Boolean.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM epg_programmes WHERE endUnix > ? LIMIT 1)", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nowUnix);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            // The value is passed through unchanged, so callers compare it against 0 themselves.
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

  @Override
  public Object countAll(final Continuation<? super Integer> $completion) {
    // Counts every programme row. An empty table gives 0, which is returned as a non-null Integer.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM epg_programmes", 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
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

  @Override
  public Object sampleChannelTvgIdInRange(final String from, final String to,
      final Continuation<? super String> $completion) {
    // Returns one channelTvgId in the half-open string range from from up to but not including to.
    // Under plain string comparison, from "abc" and to "abd" select ids that begin with "abc".
    // Only existence matters, since the query has no ORDER BY.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT channelTvgId FROM epg_programmes WHERE channelTvgId >= ? AND channelTvgId < ? LIMIT 1", 2);
    int _argIndex = 1;
    if (from == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, from);
    }
    _argIndex = 2;
    if (to == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, to);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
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

  @Override
  public Object futureChannelIds(final String likePrefix, final long nowUnix,
      final Continuation<? super List<String>> $completion) {
    // likePrefix is used as a complete LIKE pattern. The caller supplies any % itself; for
    // example, "uk.%" matches ids beginning with "uk.". Only channels with a programme ending
    // after nowUnix are returned, each once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT DISTINCT channelTvgId FROM epg_programmes WHERE channelTvgId LIKE ? AND endUnix > ?", 2);
    int _argIndex = 1;
    if (likePrefix == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, likePrefix);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, nowUnix);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
  public Object futureChannelsFromSourceInRange(final String from, final String to,
      final long nowUnix, final String sourceId, final Continuation<? super List<String>> $completion) {
    // The inner join keeps only channels that have a source row whose sourceId equals the given
    // one, within the half-open id range and with a programme ending after nowUnix. Channels with
    // no source row are excluded.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT DISTINCT p.channelTvgId FROM epg_programmes p\n        INNER JOIN epg_channel_sources s ON s.channelTvgId=p.channelTvgId\n        WHERE p.channelTvgId >= ? AND p.channelTvgId < ? AND p.endUnix > ?\n        AND s.sourceId = ?", 4);
    int _argIndex = 1;
    if (from == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, from);
    }
    _argIndex = 2;
    if (to == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, to);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, nowUnix);
    _argIndex = 4;
    if (sourceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
  public Object futureChannelsFromOtherSourcesInRange(final String from, final String to,
      final long nowUnix, final String sourceId, final Continuation<? super List<String>> $completion) {
    // The left join keeps channels with no source row, where s.sourceId is NULL, as well as
    // channels whose source differs from sourceId. It is the complement of
    // futureChannelsFromSourceInRange within the same id range.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT DISTINCT p.channelTvgId FROM epg_programmes p\n        LEFT JOIN epg_channel_sources s ON s.channelTvgId=p.channelTvgId\n        WHERE p.channelTvgId >= ? AND p.channelTvgId < ? AND p.endUnix > ?\n        AND (s.sourceId IS NULL OR s.sourceId <> ?)", 4);
    int _argIndex = 1;
    if (from == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, from);
    }
    _argIndex = 2;
    if (to == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, to);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, nowUnix);
    _argIndex = 4;
    if (sourceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
  public Object futureChannelsFromOtherSources(final String prefix, final long nowUnix,
      final String sourceId, final Continuation<? super List<String>> $completion) {
    // Same source test as futureChannelsFromOtherSourcesInRange, but channels are chosen with a
    // LIKE pattern instead of a string range.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT DISTINCT p.channelTvgId FROM epg_programmes p LEFT JOIN epg_channel_sources s ON s.channelTvgId=p.channelTvgId WHERE p.channelTvgId LIKE ? AND p.endUnix>? AND (s.sourceId IS NULL OR s.sourceId<>?)", 3);
    int _argIndex = 1;
    if (prefix == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, prefix);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, nowUnix);
    _argIndex = 3;
    if (sourceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
  public Object getTimelineProjectionForChannelsWithFallback(final List<String> primaryIds,
      final long fromUnix, final long toUnix, final Continuation<? super List<EpgTimelineProgramme>> $completion) {
    // Delegates to the interface's default body and passes this instance, so every query that body
    // makes goes through the methods of this class.
    return EpgDao.DefaultImpls.getTimelineProjectionForChannelsWithFallback(EpgDao_Impl.this, primaryIds, fromUnix, toUnix, $completion);
  }

  @Override
  public Object getNowProgrammeWithFallback(final String primaryId, final long nowUnix,
      final Continuation<? super EpgProgrammeEntity> $completion) {
    // Delegates to the interface's default body with this instance, the same way as the timeline
    // fallback above.
    return EpgDao.DefaultImpls.getNowProgrammeWithFallback(EpgDao_Impl.this, primaryId, nowUnix, $completion);
  }

  @Override
  public Object getNextProgrammeWithFallback(final String primaryId, final long afterUnix,
      final Continuation<? super EpgProgrammeEntity> $completion) {
    // Delegates to the interface's default body with this instance, the same way as the other
    // fallback methods.
    return EpgDao.DefaultImpls.getNextProgrammeWithFallback(EpgDao_Impl.this, primaryId, afterUnix, $completion);
  }

  /**
   * withTransaction keeps the transaction open across the suspending default body. If that body
   * throws, every write it made through this DAO is rolled back together, and its Integer result
   * is returned only after commit.
   */
  @Override
  public Object reconcileChannel(final String channelTvgId, final List<EpgProgrammeEntity> items,
      final long atUnix, final Continuation<? super Integer> $completion) {
    // Runs the interface's default reconciliation inside a database transaction
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> EpgDao.DefaultImpls.reconcileChannel(EpgDao_Impl.this, channelTvgId, items, atUnix, (Continuation) __cont), $completion);
  }

  @Override
  public Object getProgrammeById(final long id, final Continuation<? super EpgProgrammeEntity> $completion) {
    // Looks up one programme by id. An id with no row returns null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM epg_programmes WHERE id = ? LIMIT 1", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EpgProgrammeEntity>() {
      @Override
      public EpgProgrammeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChannelTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelTvgId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfStartUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "startUnix");
          final int _cursorIndexOfEndUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "endUnix");
          final EpgProgrammeEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(_cursorIndexOfChannelTvgId)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(_cursorIndexOfChannelTvgId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(_cursorIndexOfStartUnix);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(_cursorIndexOfEndUnix);
            _result = new EpgProgrammeEntity(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpDescription,_tmpStartUnix,_tmpEndUnix);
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

  @Override
  public Object getTimelineWindow(final String channelTvgId, final long endFromUnix,
      final long startToUnix, final Continuation<? super List<EpgProgrammeEntity>> $completion) {
    // Returns one channel's programmes that overlap the window, earliest first. endUnix >=
    // endFromUnix and startUnix <= startToUnix are both inclusive, the same rule as the
    // multi-channel window query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM epg_programmes\n        WHERE channelTvgId = ? AND endUnix >= ? AND startUnix <= ?\n        ORDER BY startUnix ASC\n    ", 3);
    int _argIndex = 1;
    if (channelTvgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelTvgId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, endFromUnix);
    _argIndex = 3;
    _statement.bindLong(_argIndex, startToUnix);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpgProgrammeEntity>>() {
      @Override
      public List<EpgProgrammeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfChannelTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelTvgId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfStartUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "startUnix");
          final int _cursorIndexOfEndUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "endUnix");
          // One EpgProgrammeEntity is built per row, with nullable strings checked column by
          // column before reading.
          final List<EpgProgrammeEntity> _result = new ArrayList<EpgProgrammeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpgProgrammeEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpChannelTvgId;
            if (_cursor.isNull(_cursorIndexOfChannelTvgId)) {
              _tmpChannelTvgId = null;
            } else {
              _tmpChannelTvgId = _cursor.getString(_cursorIndexOfChannelTvgId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpStartUnix;
            _tmpStartUnix = _cursor.getLong(_cursorIndexOfStartUnix);
            final long _tmpEndUnix;
            _tmpEndUnix = _cursor.getLong(_cursorIndexOfEndUnix);
            _item = new EpgProgrammeEntity(_tmpId,_tmpChannelTvgId,_tmpTitle,_tmpDescription,_tmpStartUnix,_tmpEndUnix);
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

  /**
   * Returns an empty list because no column here needs a type converter. Every value is bound and
   * read as a long or a string.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
