/*
 * Stores and reads resume points in the resume_playback table through Room, implementing each
 * suspend method of ResumeDao. Writes go through one shared insertion adapter whose INSERT OR
 * REPLACE statement takes 21 columns in a fixed order, or through three reusable delete statements
 * built once in the constructor. Every call hands a Callable to CoroutinesRoom.execute, which runs
 * it off the caller's thread and resumes the coroutine with the result; the flag passed there is
 * true for writes and false for reads. The five read methods all map cursor rows to
 * ResumePlaybackEntity the same way, so any change to the table's columns must be made in the
 * insert SQL, in bind, in each reader's index lookups, and in each constructor call.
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
 * Room DAO for the resume_playback table, written in the form Room generates. Prefix reads match
 * contentId from its start; the lists are newest first.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ResumeDao_Impl implements ResumeDao {
  // The database every statement runs against and the object whose begin/setSuccessful/end calls
  // frame each write transaction; the adapters built in the constructor also keep this same
  // instance.
  private final RoomDatabase __db;

  // Shared by upsert and upsertAll, so both store a row with exactly the same column list, bind
  // order and conflict rule.
  private final EntityInsertionAdapter<ResumePlaybackEntity> __insertionAdapterOfResumePlaybackEntity;

  // Built once and then reused: acquire hands out the cached compiled DELETE when no other caller
  // holds it, and release gives it back, so each use must pair the two.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByContentId;

  // Holds the two-argument series cleanup DELETE; it is acquired and released around every call to
  // deleteOtherUnfinishedForSeries, the same way as the other shared statements.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOtherUnfinishedForSeries;

  // Holds the table-wide DELETE with no arguments; deleteAll is its only user.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Wires every adapter and shared statement to the given database up front. None of them compiles
  // SQL here; each createQuery is called later, when the statement is first needed.
  public ResumeDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds each entity field by position into the SQL below; insert calls bind once per entity,
    // then runs the statement.
    this.__insertionAdapterOfResumePlaybackEntity = new EntityInsertionAdapter<ResumePlaybackEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes this an upsert: a row that breaks a unique constraint (per the
        // interface doc, one row per contentId) is deleted and the new one inserted whole, so
        // every column, not just the position, takes the new entity's values. The 21 placeholders
        // are filled by bind at positions 1 to 21 in this column order.
        return "INSERT OR REPLACE INTO `resume_playback` (`contentId`,`title`,`positionMs`,`durationMs`,`updatedAtUnix`,`streamUrl`,`posterUrl`,`backgroundUrl`,`rating`,`meta`,`cast`,`director`,`synopsis`,`logoUrl`,`season`,`episodeNum`,`episodeThumbnailUrl`,`contentType`,`addonType`,`addonId`,`episodeTitle`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholder i with the value for the i-th column named above. A shifted index would
      // store a value in the wrong column with no error, because most of these columns are plain
      // strings.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ResumePlaybackEntity entity) {
        // Each nullable String field follows this pattern: null becomes SQL NULL, any other value
        // is bound as text. Doing this avoids handing bindString a null it cannot take.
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
        // positionMs, durationMs and updatedAtUnix are primitive longs, so they are always bound
        // as numbers and can never be NULL in a row this adapter writes. The ordering and the 90 %
        // test in the queries below depend on that.
        statement.bindLong(3, entity.getPositionMs());
        statement.bindLong(4, entity.getDurationMs());
        statement.bindLong(5, entity.getUpdatedAtUnix());
        if (entity.getStreamUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getStreamUrl());
        }
        if (entity.getPosterUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPosterUrl());
        }
        if (entity.getBackgroundUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getBackgroundUrl());
        }
        if (entity.getRating() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getRating());
        }
        if (entity.getMeta() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getMeta());
        }
        if (entity.getCast() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCast());
        }
        if (entity.getDirector() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDirector());
        }
        if (entity.getSynopsis() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getSynopsis());
        }
        if (entity.getLogoUrl() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getLogoUrl());
        }
        // season and episodeNum are nullable Integers: a null stores NULL, and any other value is
        // unboxed and stored as a 64-bit integer. Movies can therefore leave both empty.
        if (entity.getSeason() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getSeason());
        }
        if (entity.getEpisodeNum() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getEpisodeNum());
        }
        if (entity.getEpisodeThumbnailUrl() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getEpisodeThumbnailUrl());
        }
        if (entity.getContentType() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getContentType());
        }
        if (entity.getAddonType() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getAddonType());
        }
        if (entity.getAddonId() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getAddonId());
        }
        if (entity.getEpisodeTitle() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getEpisodeTitle());
        }
      }
    };
    // Deletes at most one resume point, the row whose contentId equals the bound value exactly.
    this.__preparedStmtOfDeleteByContentId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM resume_playback WHERE contentId = ?";
        return _query;
      }
    };
    // Backs deleteOtherUnfinishedForSeries; argument 1 is the series prefix and argument 2 is the
    // one contentId to spare.
    this.__preparedStmtOfDeleteOtherUnfinishedForSeries = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The percentage uses SQLite integer division, so it truncates. Example: positionMs 53000
        // of durationMs 60000 gives 5300000 / 60000 = 88, under 90, so that row is deleted; 54000
        // gives exactly 90, so the row stays. A row whose duration is 0 or negative is deleted by
        // the first test whatever its position. The matching keep-row check uses !=, so a NULL
        // keep id matches nothing and no row is deleted.
        final String _query = "DELETE FROM resume_playback WHERE contentId LIKE ? || '%' AND contentId != ? AND (durationMs <= 0 OR positionMs * 100 / durationMs < 90)";
        return _query;
      }
    };
    // Empties the table with no filter; nothing in this class asks for confirmation first.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM resume_playback";
        return _query;
      }
    };
  }

  // Writes or replaces one resume point. The true flag marks this as a write for
  // CoroutinesRoom.execute, and the coroutine resumes with Unit once the transaction has ended.
  @Override
  public Object upsert(final ResumePlaybackEntity entity, final Continuation<? super Unit> $completion) {
    // The Callable runs away from the caller's thread, so a caller on the main thread only
    // suspends here and is not blocked.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The explicit transaction wraps the whole insert. Any exception escapes before
        // setTransactionSuccessful, and endTransaction then rolls the insert back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfResumePlaybackEntity.insert(entity);
          // Only this line marks the work to commit; endTransaction in the finally block decides
          // between commit and rollback based on whether it ran.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs on success and on failure alike, so the transaction is always closed even when
          // insert throws.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Upserts a whole list atomically: either every entity is stored or, if one fails, none are. An
  // empty list runs an empty transaction and changes nothing.
  @Override
  public Object upsertAll(final List<ResumePlaybackEntity> entities, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter's list overload binds and runs the statement once per element in list
          // order. If two entities share a contentId, REPLACE lets the later one win.
          __insertionAdapterOfResumePlaybackEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns every resume point, newest updatedAtUnix first, or an empty list when the table is
  // empty; it never returns null for a missing row.
  @Override
  public Object getAll(final Continuation<? super List<ResumePlaybackEntity>> $completion) {
    final String _sql = "SELECT * FROM resume_playback ORDER BY updatedAtUnix DESC";
    // Borrows a query object with no bind arguments from Room's shared pool; the finally block
    // below must return it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Handed to CoroutinesRoom.execute, which can cancel it when the calling coroutine is
    // cancelled. DBUtil.query below receives null instead.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs this as a plain read on Room's query executor, without opening a
    // transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ResumePlaybackEntity>>() {
      @Override
      @Nullable
      public List<ResumePlaybackEntity> call() throws Exception {
        // Runs the SELECT and returns a cursor over all matching rows. The two extra arguments ask
        // for no cursor copy and pass no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column position is looked up by name once, before the row loop. A column missing
          // from the table makes getColumnIndexOrThrow throw IllegalArgumentException rather than
          // read the wrong column.
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "positionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfUpdatedAtUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtUnix");
          final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "streamUrl");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
          final int _cursorIndexOfBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
          final int _cursorIndexOfCast = CursorUtil.getColumnIndexOrThrow(_cursor, "cast");
          final int _cursorIndexOfDirector = CursorUtil.getColumnIndexOrThrow(_cursor, "director");
          final int _cursorIndexOfSynopsis = CursorUtil.getColumnIndexOrThrow(_cursor, "synopsis");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final int _cursorIndexOfSeason = CursorUtil.getColumnIndexOrThrow(_cursor, "season");
          final int _cursorIndexOfEpisodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNum");
          final int _cursorIndexOfEpisodeThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeThumbnailUrl");
          final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
          final int _cursorIndexOfAddonType = CursorUtil.getColumnIndexOrThrow(_cursor, "addonType");
          final int _cursorIndexOfAddonId = CursorUtil.getColumnIndexOrThrow(_cursor, "addonId");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          // getCount gives the exact row count, so sizing the list with it avoids growing the list
          // during the loop.
          final List<ResumePlaybackEntity> _result = new ArrayList<ResumePlaybackEntity>(_cursor.getCount());
          // moveToNext starts before the first row and returns false after the last, so the rows
          // are read in the ORDER BY order and an empty result skips the loop entirely.
          while (_cursor.moveToNext()) {
            final ResumePlaybackEntity _item;
            final String _tmpContentId;
            // A NULL contentId comes back as Java null rather than going through getString. Every
            // nullable text column below repeats this check.
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContentId = null;
            } else {
              _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            // The three long columns are read without a null check, matching how bind always
            // stores them as numbers.
            final long _tmpPositionMs;
            _tmpPositionMs = _cursor.getLong(_cursorIndexOfPositionMs);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final long _tmpUpdatedAtUnix;
            _tmpUpdatedAtUnix = _cursor.getLong(_cursorIndexOfUpdatedAtUnix);
            final String _tmpStreamUrl;
            if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
              _tmpStreamUrl = null;
            } else {
              _tmpStreamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpBackgroundUrl;
            if (_cursor.isNull(_cursorIndexOfBackgroundUrl)) {
              _tmpBackgroundUrl = null;
            } else {
              _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
            }
            final String _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getString(_cursorIndexOfRating);
            }
            final String _tmpMeta;
            if (_cursor.isNull(_cursorIndexOfMeta)) {
              _tmpMeta = null;
            } else {
              _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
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
            final String _tmpSynopsis;
            if (_cursor.isNull(_cursorIndexOfSynopsis)) {
              _tmpSynopsis = null;
            } else {
              _tmpSynopsis = _cursor.getString(_cursorIndexOfSynopsis);
            }
            final String _tmpLogoUrl;
            if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
              _tmpLogoUrl = null;
            } else {
              _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
            }
            // isNull is checked before getInt so that a NULL season stays null instead of turning
            // into 0. That keeps "no season" apart from season 0.
            final Integer _tmpSeason;
            if (_cursor.isNull(_cursorIndexOfSeason)) {
              _tmpSeason = null;
            } else {
              _tmpSeason = _cursor.getInt(_cursorIndexOfSeason);
            }
            final Integer _tmpEpisodeNum;
            if (_cursor.isNull(_cursorIndexOfEpisodeNum)) {
              _tmpEpisodeNum = null;
            } else {
              _tmpEpisodeNum = _cursor.getInt(_cursorIndexOfEpisodeNum);
            }
            final String _tmpEpisodeThumbnailUrl;
            if (_cursor.isNull(_cursorIndexOfEpisodeThumbnailUrl)) {
              _tmpEpisodeThumbnailUrl = null;
            } else {
              _tmpEpisodeThumbnailUrl = _cursor.getString(_cursorIndexOfEpisodeThumbnailUrl);
            }
            final String _tmpContentType;
            if (_cursor.isNull(_cursorIndexOfContentType)) {
              _tmpContentType = null;
            } else {
              _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            }
            final String _tmpAddonType;
            if (_cursor.isNull(_cursorIndexOfAddonType)) {
              _tmpAddonType = null;
            } else {
              _tmpAddonType = _cursor.getString(_cursorIndexOfAddonType);
            }
            final String _tmpAddonId;
            if (_cursor.isNull(_cursorIndexOfAddonId)) {
              _tmpAddonId = null;
            } else {
              _tmpAddonId = _cursor.getString(_cursorIndexOfAddonId);
            }
            final String _tmpEpisodeTitle;
            if (_cursor.isNull(_cursorIndexOfEpisodeTitle)) {
              _tmpEpisodeTitle = null;
            } else {
              _tmpEpisodeTitle = _cursor.getString(_cursorIndexOfEpisodeTitle);
            }
            // The argument order here must match the entity's constructor. A swap between two
            // String columns would still compile and would silently mix up fields.
            _item = new ResumePlaybackEntity(_tmpContentId,_tmpTitle,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAtUnix,_tmpStreamUrl,_tmpPosterUrl,_tmpBackgroundUrl,_tmpRating,_tmpMeta,_tmpCast,_tmpDirector,_tmpSynopsis,_tmpLogoUrl,_tmpSeason,_tmpEpisodeNum,_tmpEpisodeThumbnailUrl,_tmpContentType,_tmpAddonType,_tmpAddonId,_tmpEpisodeTitle);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the pooled query run even when mapping throws.
          // Skipping release would leave that query object out of the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every row whose contentId starts with the given prefix, newest first, with no limit on
  // the count.
  @Override
  public Object getAllByPrefix(final String prefix, final Continuation<? super List<ResumePlaybackEntity>> $completion) {
    // The prefix is joined to a trailing % in SQL. For example, "series_" becomes the pattern
    // "series_%", which matches an id such as "series_42_s1e3". An empty prefix becomes "%" and
    // matches every non-null contentId.
    final String _sql = "SELECT * FROM resume_playback WHERE contentId LIKE ? || '%' ORDER BY updatedAtUnix DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null prefix is bound as NULL. NULL || '%' is itself NULL in SQLite, and LIKE NULL is never
    // true, so this call then returns an empty list instead of failing.
    if (prefix == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, prefix);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ResumePlaybackEntity>>() {
      @Override
      @Nullable
      public List<ResumePlaybackEntity> call() throws Exception {
        // The cursor holds only the rows the LIKE filter accepted, already in updatedAtUnix DESC
        // order from SQL, so the mapping loop below does no filtering or sorting of its own.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "positionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfUpdatedAtUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtUnix");
          final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "streamUrl");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
          final int _cursorIndexOfBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
          final int _cursorIndexOfCast = CursorUtil.getColumnIndexOrThrow(_cursor, "cast");
          final int _cursorIndexOfDirector = CursorUtil.getColumnIndexOrThrow(_cursor, "director");
          final int _cursorIndexOfSynopsis = CursorUtil.getColumnIndexOrThrow(_cursor, "synopsis");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final int _cursorIndexOfSeason = CursorUtil.getColumnIndexOrThrow(_cursor, "season");
          final int _cursorIndexOfEpisodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNum");
          final int _cursorIndexOfEpisodeThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeThumbnailUrl");
          final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
          final int _cursorIndexOfAddonType = CursorUtil.getColumnIndexOrThrow(_cursor, "addonType");
          final int _cursorIndexOfAddonId = CursorUtil.getColumnIndexOrThrow(_cursor, "addonId");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          // The list size is the number of prefix matches, which can be every row in the table
          // because this query has no LIMIT.
          final List<ResumePlaybackEntity> _result = new ArrayList<ResumePlaybackEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ResumePlaybackEntity _item;
            final String _tmpContentId;
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContentId = null;
            } else {
              _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final long _tmpPositionMs;
            _tmpPositionMs = _cursor.getLong(_cursorIndexOfPositionMs);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final long _tmpUpdatedAtUnix;
            _tmpUpdatedAtUnix = _cursor.getLong(_cursorIndexOfUpdatedAtUnix);
            final String _tmpStreamUrl;
            if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
              _tmpStreamUrl = null;
            } else {
              _tmpStreamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpBackgroundUrl;
            if (_cursor.isNull(_cursorIndexOfBackgroundUrl)) {
              _tmpBackgroundUrl = null;
            } else {
              _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
            }
            final String _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getString(_cursorIndexOfRating);
            }
            final String _tmpMeta;
            if (_cursor.isNull(_cursorIndexOfMeta)) {
              _tmpMeta = null;
            } else {
              _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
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
            final String _tmpSynopsis;
            if (_cursor.isNull(_cursorIndexOfSynopsis)) {
              _tmpSynopsis = null;
            } else {
              _tmpSynopsis = _cursor.getString(_cursorIndexOfSynopsis);
            }
            final String _tmpLogoUrl;
            if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
              _tmpLogoUrl = null;
            } else {
              _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
            }
            final Integer _tmpSeason;
            if (_cursor.isNull(_cursorIndexOfSeason)) {
              _tmpSeason = null;
            } else {
              _tmpSeason = _cursor.getInt(_cursorIndexOfSeason);
            }
            final Integer _tmpEpisodeNum;
            if (_cursor.isNull(_cursorIndexOfEpisodeNum)) {
              _tmpEpisodeNum = null;
            } else {
              _tmpEpisodeNum = _cursor.getInt(_cursorIndexOfEpisodeNum);
            }
            final String _tmpEpisodeThumbnailUrl;
            if (_cursor.isNull(_cursorIndexOfEpisodeThumbnailUrl)) {
              _tmpEpisodeThumbnailUrl = null;
            } else {
              _tmpEpisodeThumbnailUrl = _cursor.getString(_cursorIndexOfEpisodeThumbnailUrl);
            }
            final String _tmpContentType;
            if (_cursor.isNull(_cursorIndexOfContentType)) {
              _tmpContentType = null;
            } else {
              _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            }
            final String _tmpAddonType;
            if (_cursor.isNull(_cursorIndexOfAddonType)) {
              _tmpAddonType = null;
            } else {
              _tmpAddonType = _cursor.getString(_cursorIndexOfAddonType);
            }
            final String _tmpAddonId;
            if (_cursor.isNull(_cursorIndexOfAddonId)) {
              _tmpAddonId = null;
            } else {
              _tmpAddonId = _cursor.getString(_cursorIndexOfAddonId);
            }
            final String _tmpEpisodeTitle;
            if (_cursor.isNull(_cursorIndexOfEpisodeTitle)) {
              _tmpEpisodeTitle = null;
            } else {
              _tmpEpisodeTitle = _cursor.getString(_cursorIndexOfEpisodeTitle);
            }
            // This builds rows in the same order and with the same null handling as getAll, so the
            // two can be compared field by field.
            _item = new ResumePlaybackEntity(_tmpContentId,_tmpTitle,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAtUnix,_tmpStreamUrl,_tmpPosterUrl,_tmpBackgroundUrl,_tmpRating,_tmpMeta,_tmpCast,_tmpDirector,_tmpSynopsis,_tmpLogoUrl,_tmpSeason,_tmpEpisodeNum,_tmpEpisodeThumbnailUrl,_tmpContentType,_tmpAddonType,_tmpAddonId,_tmpEpisodeTitle);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor and the pooled query are released here on every exit, matching the pattern
          // in getAll.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same filter and order as getAllByPrefix, but it stops after the first 50 rows.
  @Override
  public Object getRecentByPrefix(final String prefix, final Continuation<? super List<ResumePlaybackEntity>> $completion) {
    // The LIMIT is applied after ORDER BY, so the result holds the 50 most recently updated
    // matches and not some arbitrary 50.
    final String _sql = "SELECT * FROM resume_playback WHERE contentId LIKE ? || '%' ORDER BY updatedAtUnix DESC LIMIT 50";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null prefix gives an empty list, for the same reason as in getAllByPrefix.
    if (prefix == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, prefix);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ResumePlaybackEntity>>() {
      @Override
      @Nullable
      public List<ResumePlaybackEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "positionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfUpdatedAtUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtUnix");
          final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "streamUrl");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
          final int _cursorIndexOfBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
          final int _cursorIndexOfCast = CursorUtil.getColumnIndexOrThrow(_cursor, "cast");
          final int _cursorIndexOfDirector = CursorUtil.getColumnIndexOrThrow(_cursor, "director");
          final int _cursorIndexOfSynopsis = CursorUtil.getColumnIndexOrThrow(_cursor, "synopsis");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final int _cursorIndexOfSeason = CursorUtil.getColumnIndexOrThrow(_cursor, "season");
          final int _cursorIndexOfEpisodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNum");
          final int _cursorIndexOfEpisodeThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeThumbnailUrl");
          final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
          final int _cursorIndexOfAddonType = CursorUtil.getColumnIndexOrThrow(_cursor, "addonType");
          final int _cursorIndexOfAddonId = CursorUtil.getColumnIndexOrThrow(_cursor, "addonId");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          // The list is never longer than 50 entries, because the LIMIT caps the cursor's count.
          final List<ResumePlaybackEntity> _result = new ArrayList<ResumePlaybackEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ResumePlaybackEntity _item;
            final String _tmpContentId;
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContentId = null;
            } else {
              _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final long _tmpPositionMs;
            _tmpPositionMs = _cursor.getLong(_cursorIndexOfPositionMs);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final long _tmpUpdatedAtUnix;
            _tmpUpdatedAtUnix = _cursor.getLong(_cursorIndexOfUpdatedAtUnix);
            final String _tmpStreamUrl;
            if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
              _tmpStreamUrl = null;
            } else {
              _tmpStreamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpBackgroundUrl;
            if (_cursor.isNull(_cursorIndexOfBackgroundUrl)) {
              _tmpBackgroundUrl = null;
            } else {
              _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
            }
            final String _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getString(_cursorIndexOfRating);
            }
            final String _tmpMeta;
            if (_cursor.isNull(_cursorIndexOfMeta)) {
              _tmpMeta = null;
            } else {
              _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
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
            final String _tmpSynopsis;
            if (_cursor.isNull(_cursorIndexOfSynopsis)) {
              _tmpSynopsis = null;
            } else {
              _tmpSynopsis = _cursor.getString(_cursorIndexOfSynopsis);
            }
            final String _tmpLogoUrl;
            if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
              _tmpLogoUrl = null;
            } else {
              _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
            }
            final Integer _tmpSeason;
            if (_cursor.isNull(_cursorIndexOfSeason)) {
              _tmpSeason = null;
            } else {
              _tmpSeason = _cursor.getInt(_cursorIndexOfSeason);
            }
            final Integer _tmpEpisodeNum;
            if (_cursor.isNull(_cursorIndexOfEpisodeNum)) {
              _tmpEpisodeNum = null;
            } else {
              _tmpEpisodeNum = _cursor.getInt(_cursorIndexOfEpisodeNum);
            }
            final String _tmpEpisodeThumbnailUrl;
            if (_cursor.isNull(_cursorIndexOfEpisodeThumbnailUrl)) {
              _tmpEpisodeThumbnailUrl = null;
            } else {
              _tmpEpisodeThumbnailUrl = _cursor.getString(_cursorIndexOfEpisodeThumbnailUrl);
            }
            final String _tmpContentType;
            if (_cursor.isNull(_cursorIndexOfContentType)) {
              _tmpContentType = null;
            } else {
              _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            }
            final String _tmpAddonType;
            if (_cursor.isNull(_cursorIndexOfAddonType)) {
              _tmpAddonType = null;
            } else {
              _tmpAddonType = _cursor.getString(_cursorIndexOfAddonType);
            }
            final String _tmpAddonId;
            if (_cursor.isNull(_cursorIndexOfAddonId)) {
              _tmpAddonId = null;
            } else {
              _tmpAddonId = _cursor.getString(_cursorIndexOfAddonId);
            }
            final String _tmpEpisodeTitle;
            if (_cursor.isNull(_cursorIndexOfEpisodeTitle)) {
              _tmpEpisodeTitle = null;
            } else {
              _tmpEpisodeTitle = _cursor.getString(_cursorIndexOfEpisodeTitle);
            }
            // The mapping and constructor order are the same as in the other readers, so any
            // column change must be made here too.
            _item = new ResumePlaybackEntity(_tmpContentId,_tmpTitle,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAtUnix,_tmpStreamUrl,_tmpPosterUrl,_tmpBackgroundUrl,_tmpRating,_tmpMeta,_tmpCast,_tmpDirector,_tmpSynopsis,_tmpLogoUrl,_tmpSeason,_tmpEpisodeNum,_tmpEpisodeThumbnailUrl,_tmpContentType,_tmpAddonType,_tmpAddonId,_tmpEpisodeTitle);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cleanup runs even if reading any column throws partway through the loop.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Builds the rows for a continue-watching list: started titles come first, then rows with no
  // position yet, and each group is ordered newest first, up to 50 rows.
  @Override
  public Object getContinueWatchingStreaming(final String prefix, final Continuation<? super List<ResumePlaybackEntity>> $completion) {
    // The CASE gives started rows the sort key 0 and all others the key 1. Example: A (position 0,
    // updated 300), B (position 1200, updated 100) and C (position 500, updated 200) come back as
    // C, B, A. A has the newest time but falls behind both started rows, and a negative position
    // also counts as not started.
    final String _sql = "SELECT * FROM resume_playback WHERE contentId LIKE ? || '%' ORDER BY CASE WHEN positionMs > 0 THEN 0 ELSE 1 END, updatedAtUnix DESC LIMIT 50";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null prefix matches nothing and returns an empty list, as in the other prefix readers.
    if (prefix == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, prefix);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ResumePlaybackEntity>>() {
      @Override
      @Nullable
      public List<ResumePlaybackEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "positionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfUpdatedAtUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtUnix");
          final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "streamUrl");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
          final int _cursorIndexOfBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
          final int _cursorIndexOfCast = CursorUtil.getColumnIndexOrThrow(_cursor, "cast");
          final int _cursorIndexOfDirector = CursorUtil.getColumnIndexOrThrow(_cursor, "director");
          final int _cursorIndexOfSynopsis = CursorUtil.getColumnIndexOrThrow(_cursor, "synopsis");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final int _cursorIndexOfSeason = CursorUtil.getColumnIndexOrThrow(_cursor, "season");
          final int _cursorIndexOfEpisodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNum");
          final int _cursorIndexOfEpisodeThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeThumbnailUrl");
          final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
          final int _cursorIndexOfAddonType = CursorUtil.getColumnIndexOrThrow(_cursor, "addonType");
          final int _cursorIndexOfAddonId = CursorUtil.getColumnIndexOrThrow(_cursor, "addonId");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          // At most 50 rows are mapped, because the LIMIT applies after the two-level sort.
          final List<ResumePlaybackEntity> _result = new ArrayList<ResumePlaybackEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ResumePlaybackEntity _item;
            final String _tmpContentId;
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContentId = null;
            } else {
              _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final long _tmpPositionMs;
            _tmpPositionMs = _cursor.getLong(_cursorIndexOfPositionMs);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final long _tmpUpdatedAtUnix;
            _tmpUpdatedAtUnix = _cursor.getLong(_cursorIndexOfUpdatedAtUnix);
            final String _tmpStreamUrl;
            if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
              _tmpStreamUrl = null;
            } else {
              _tmpStreamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpBackgroundUrl;
            if (_cursor.isNull(_cursorIndexOfBackgroundUrl)) {
              _tmpBackgroundUrl = null;
            } else {
              _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
            }
            final String _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getString(_cursorIndexOfRating);
            }
            final String _tmpMeta;
            if (_cursor.isNull(_cursorIndexOfMeta)) {
              _tmpMeta = null;
            } else {
              _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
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
            final String _tmpSynopsis;
            if (_cursor.isNull(_cursorIndexOfSynopsis)) {
              _tmpSynopsis = null;
            } else {
              _tmpSynopsis = _cursor.getString(_cursorIndexOfSynopsis);
            }
            final String _tmpLogoUrl;
            if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
              _tmpLogoUrl = null;
            } else {
              _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
            }
            final Integer _tmpSeason;
            if (_cursor.isNull(_cursorIndexOfSeason)) {
              _tmpSeason = null;
            } else {
              _tmpSeason = _cursor.getInt(_cursorIndexOfSeason);
            }
            final Integer _tmpEpisodeNum;
            if (_cursor.isNull(_cursorIndexOfEpisodeNum)) {
              _tmpEpisodeNum = null;
            } else {
              _tmpEpisodeNum = _cursor.getInt(_cursorIndexOfEpisodeNum);
            }
            final String _tmpEpisodeThumbnailUrl;
            if (_cursor.isNull(_cursorIndexOfEpisodeThumbnailUrl)) {
              _tmpEpisodeThumbnailUrl = null;
            } else {
              _tmpEpisodeThumbnailUrl = _cursor.getString(_cursorIndexOfEpisodeThumbnailUrl);
            }
            final String _tmpContentType;
            if (_cursor.isNull(_cursorIndexOfContentType)) {
              _tmpContentType = null;
            } else {
              _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            }
            final String _tmpAddonType;
            if (_cursor.isNull(_cursorIndexOfAddonType)) {
              _tmpAddonType = null;
            } else {
              _tmpAddonType = _cursor.getString(_cursorIndexOfAddonType);
            }
            final String _tmpAddonId;
            if (_cursor.isNull(_cursorIndexOfAddonId)) {
              _tmpAddonId = null;
            } else {
              _tmpAddonId = _cursor.getString(_cursorIndexOfAddonId);
            }
            final String _tmpEpisodeTitle;
            if (_cursor.isNull(_cursorIndexOfEpisodeTitle)) {
              _tmpEpisodeTitle = null;
            } else {
              _tmpEpisodeTitle = _cursor.getString(_cursorIndexOfEpisodeTitle);
            }
            // The mapping here matches the other readers, so the entities carry every stored field
            // and not just the ones the sort used.
            _item = new ResumePlaybackEntity(_tmpContentId,_tmpTitle,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAtUnix,_tmpStreamUrl,_tmpPosterUrl,_tmpBackgroundUrl,_tmpRating,_tmpMeta,_tmpCast,_tmpDirector,_tmpSynopsis,_tmpLogoUrl,_tmpSeason,_tmpEpisodeNum,_tmpEpisodeThumbnailUrl,_tmpContentType,_tmpAddonType,_tmpAddonId,_tmpEpisodeTitle);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor and pooled query are released whatever happens in the loop.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one resume point by its exact contentId and returns null when there is none.
  @Override
  public Object getResumePoint(final String contentId, final Continuation<? super ResumePlaybackEntity> $completion) {
    // This uses an exact = match instead of LIKE, so % and _ in the id have no special meaning
    // here.
    final String _sql = "SELECT * FROM resume_playback WHERE contentId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null contentId is bound as NULL. contentId = NULL is never true, so the call then returns
    // null.
    if (contentId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, contentId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ResumePlaybackEntity>() {
      @Override
      @Nullable
      public ResumePlaybackEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "positionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfUpdatedAtUnix = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtUnix");
          final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "streamUrl");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl");
          final int _cursorIndexOfBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
          final int _cursorIndexOfCast = CursorUtil.getColumnIndexOrThrow(_cursor, "cast");
          final int _cursorIndexOfDirector = CursorUtil.getColumnIndexOrThrow(_cursor, "director");
          final int _cursorIndexOfSynopsis = CursorUtil.getColumnIndexOrThrow(_cursor, "synopsis");
          final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
          final int _cursorIndexOfSeason = CursorUtil.getColumnIndexOrThrow(_cursor, "season");
          final int _cursorIndexOfEpisodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNum");
          final int _cursorIndexOfEpisodeThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeThumbnailUrl");
          final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
          final int _cursorIndexOfAddonType = CursorUtil.getColumnIndexOrThrow(_cursor, "addonType");
          final int _cursorIndexOfAddonId = CursorUtil.getColumnIndexOrThrow(_cursor, "addonId");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          // The result is declared without a value so that both branches below must assign it
          // exactly once.
          final ResumePlaybackEntity _result;
          // Only the first row is read. With one row per contentId, as the interface doc
          // describes, there is at most one row to read.
          if (_cursor.moveToFirst()) {
            final String _tmpContentId;
            if (_cursor.isNull(_cursorIndexOfContentId)) {
              _tmpContentId = null;
            } else {
              _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final long _tmpPositionMs;
            _tmpPositionMs = _cursor.getLong(_cursorIndexOfPositionMs);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final long _tmpUpdatedAtUnix;
            _tmpUpdatedAtUnix = _cursor.getLong(_cursorIndexOfUpdatedAtUnix);
            final String _tmpStreamUrl;
            if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
              _tmpStreamUrl = null;
            } else {
              _tmpStreamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
            }
            final String _tmpPosterUrl;
            if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
              _tmpPosterUrl = null;
            } else {
              _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            }
            final String _tmpBackgroundUrl;
            if (_cursor.isNull(_cursorIndexOfBackgroundUrl)) {
              _tmpBackgroundUrl = null;
            } else {
              _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
            }
            final String _tmpRating;
            if (_cursor.isNull(_cursorIndexOfRating)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getString(_cursorIndexOfRating);
            }
            final String _tmpMeta;
            if (_cursor.isNull(_cursorIndexOfMeta)) {
              _tmpMeta = null;
            } else {
              _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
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
            final String _tmpSynopsis;
            if (_cursor.isNull(_cursorIndexOfSynopsis)) {
              _tmpSynopsis = null;
            } else {
              _tmpSynopsis = _cursor.getString(_cursorIndexOfSynopsis);
            }
            final String _tmpLogoUrl;
            if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
              _tmpLogoUrl = null;
            } else {
              _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
            }
            final Integer _tmpSeason;
            if (_cursor.isNull(_cursorIndexOfSeason)) {
              _tmpSeason = null;
            } else {
              _tmpSeason = _cursor.getInt(_cursorIndexOfSeason);
            }
            final Integer _tmpEpisodeNum;
            if (_cursor.isNull(_cursorIndexOfEpisodeNum)) {
              _tmpEpisodeNum = null;
            } else {
              _tmpEpisodeNum = _cursor.getInt(_cursorIndexOfEpisodeNum);
            }
            final String _tmpEpisodeThumbnailUrl;
            if (_cursor.isNull(_cursorIndexOfEpisodeThumbnailUrl)) {
              _tmpEpisodeThumbnailUrl = null;
            } else {
              _tmpEpisodeThumbnailUrl = _cursor.getString(_cursorIndexOfEpisodeThumbnailUrl);
            }
            final String _tmpContentType;
            if (_cursor.isNull(_cursorIndexOfContentType)) {
              _tmpContentType = null;
            } else {
              _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            }
            final String _tmpAddonType;
            if (_cursor.isNull(_cursorIndexOfAddonType)) {
              _tmpAddonType = null;
            } else {
              _tmpAddonType = _cursor.getString(_cursorIndexOfAddonType);
            }
            final String _tmpAddonId;
            if (_cursor.isNull(_cursorIndexOfAddonId)) {
              _tmpAddonId = null;
            } else {
              _tmpAddonId = _cursor.getString(_cursorIndexOfAddonId);
            }
            final String _tmpEpisodeTitle;
            if (_cursor.isNull(_cursorIndexOfEpisodeTitle)) {
              _tmpEpisodeTitle = null;
            } else {
              _tmpEpisodeTitle = _cursor.getString(_cursorIndexOfEpisodeTitle);
            }
            _result = new ResumePlaybackEntity(_tmpContentId,_tmpTitle,_tmpPositionMs,_tmpDurationMs,_tmpUpdatedAtUnix,_tmpStreamUrl,_tmpPosterUrl,_tmpBackgroundUrl,_tmpRating,_tmpMeta,_tmpCast,_tmpDirector,_tmpSynopsis,_tmpLogoUrl,_tmpSeason,_tmpEpisodeNum,_tmpEpisodeThumbnailUrl,_tmpContentType,_tmpAddonType,_tmpAddonId,_tmpEpisodeTitle);
          } else {
            // When there is no matching row the result is null rather than an exception, so
            // callers can tell "never watched" from a stored position of 0.
            _result = null;
          }
          return _result;
        } finally {
          // Cleanup runs on both the found and the not-found paths.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Removes the resume point for one exact contentId. Deleting an id that is not stored does
  // nothing and does not throw.
  @Override
  public Object deleteByContentId(final String contentId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is taken and bound before the transaction starts. The outer finally
        // still returns it if binding or the transaction fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByContentId.acquire();
        // Binding NULL here makes contentId = NULL match no row, so a null id deletes nothing.
        if (contentId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, contentId);
        }
        // The statement is released in the outer finally and the transaction is ended in the inner
        // one. The transaction is therefore always closed before the statement goes back for
        // reuse.
        try {
          __db.beginTransaction();
          try {
            // The number of deleted rows that this returns is discarded, so the caller cannot tell
            // whether a row existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the statement to its holder so the next call can reuse the compiled DELETE
          // instead of preparing it again.
          __preparedStmtOfDeleteByContentId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the other rows under a series prefix that are below 90 %, or that have no usable
  // duration, while sparing the row given as keepContentId. The delete runs as one statement
  // inside one transaction.
  @Override
  public Object deleteOtherUnfinishedForSeries(final String prefix, final String keepContentId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired first, then both arguments are bound in the order the SQL
        // expects them: prefix, then the id to keep.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOtherUnfinishedForSeries.acquire();
        // A null prefix makes the LIKE test NULL for every row, so nothing is deleted.
        if (prefix == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, prefix);
        }
        // A null keep id makes contentId != NULL evaluate to NULL, so this call deletes nothing
        // instead of clearing the whole series.
        if (keepContentId == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindString(2, keepContentId);
        }
        try {
          __db.beginTransaction();
          try {
            // Only rows that pass all three conditions are removed. Rows at 90 % or more under the
            // same prefix are kept, and so is the kept id whatever its progress.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released after the transaction has ended, on success and on failure alike.
          __preparedStmtOfDeleteOtherUnfinishedForSeries.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every resume point under every prefix, in one transaction.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // No arguments need binding, so the statement runs exactly as it was compiled.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();

        try {
          __db.beginTransaction();
          try {
            // An empty table makes this a no-op that still commits normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Handed back for reuse on every exit, like the other shared statements.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a String, long or Integer, so no
  // type converter is needed to read or write this table.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
