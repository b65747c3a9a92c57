/*
 * Stores per-episode watched flags in the watched_episodes table through Room and implements
 * WatchedEpisodeDao. The writes (upsert, upsertAll, deleteByContentId and deleteAll) go through
 * Room's transaction path and wrap their statement in an explicit transaction. The reads (getAll,
 * forSeries, isWatched and watchedState) bind their argument to a pooled query on the calling
 * thread, then map the cursor inside the callable. The watched flag is stored as 1 or 0 and read
 * back as true when it is nonzero. The constructor builds the insertion adapter and the two delete
 * statements once, and each call borrows them.
 */
package tv.mitalin.iptv.data.db;

import kotlin.coroutines.Continuation;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.DBUtil;
import kotlin.Unit;
import androidx.room.util.CursorUtil;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;

import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class WatchedEpisodeDao_Impl implements WatchedEpisodeDao {
    private final RoomDatabase __db;
    /**
     * Writes all six columns with INSERT OR REPLACE, so a record that conflicts with an existing
     * row on a key replaces that row. This is how a changed watched flag or a newer updatedAtUnix
     * overwrites an older record.
     */
    private final EntityInsertionAdapter __insertionAdapterOfWatchedEpisodeEntity;
    /**
     * Both shared statements are acquired per call and must be released afterwards; the delete
     * methods release them in finally blocks.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByContentId;

    public WatchedEpisodeDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfWatchedEpisodeEntity = new EntityInsertionAdapter<WatchedEpisodeEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `watched_episodes` (`contentId`,`seriesId`,`season`,`episodeNum`,`watched`,`updatedAtUnix`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WatchedEpisodeEntity value) {
                // bindString does not accept null, so a null contentId is bound as SQL NULL.
                if (value.getContentId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getContentId());
                }
                // seriesId, season and episodeNum are bound as 64-bit integers; forSeries later
                // filters on the seriesId stored here.
                stmt.bindLong(2, value.getSeriesId());
                stmt.bindLong(3, value.getSeason());
                stmt.bindLong(4, value.getEpisodeNum());
                // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers turn
                // any nonzero value back into true, and isWatched matches only the stored value 1.
                stmt.bindLong(5, value.getWatched() ? 1L : 0L);
                stmt.bindLong(6, value.getUpdatedAtUnix());
            }
        };
        this.__preparedStmtOfDeleteByContentId = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // With a null argument the condition becomes contentId = NULL, which is never true
                // in SQL, so no row is deleted.
                return "DELETE FROM watched_episodes WHERE contentId = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM watched_episodes";
            }
        };
    }

    @Override
    public Object upsert(final WatchedEpisodeEntity watchedEpisodeEntity, Continuation<? super Unit> continuation) {
        // true marks a write. The explicit transaction below commits the single insert, or rolls
        // it back if bind or insert throws.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                WatchedEpisodeDao_Impl.this.__db.beginTransaction();
                try {
                    WatchedEpisodeDao_Impl.this.__insertionAdapterOfWatchedEpisodeEntity.insert(watchedEpisodeEntity);
                    // Reached only after a successful insert; without it, endTransaction would
                    // roll the row back.
                    WatchedEpisodeDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    WatchedEpisodeDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object upsertAll(final List<WatchedEpisodeEntity> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                WatchedEpisodeDao_Impl.this.__db.beginTransaction();
                try {
                    // Inserts each entity of the list, in order, within one transaction, so either
                    // all rows are saved or, if any insert throws, none are. An empty list inserts
                    // nothing and commits an empty transaction. Two entities in the list with the
                    // same key leave the later one's values.
                    WatchedEpisodeDao_Impl.this.__insertionAdapterOfWatchedEpisodeEntity.insert(list);
                    WatchedEpisodeDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    WatchedEpisodeDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteByContentId(final String contentId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                SupportSQLiteStatement acquire = WatchedEpisodeDao_Impl.this.__preparedStmtOfDeleteByContentId.acquire();
                // The argument is bound before the transaction begins, on the borrowed statement,
                // so it is set before the delete runs.
                String str = contentId;
                if (str == null) {
                    acquire.bindNull(1);
                } else {
                    acquire.bindString(1, str);
                }
                try {
                    WatchedEpisodeDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        WatchedEpisodeDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WatchedEpisodeDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    // The statement is handed back whether the delete commits or throws, so later
                    // calls can reuse it.
                    WatchedEpisodeDao_Impl.this.__preparedStmtOfDeleteByContentId.release(acquire);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Deletes every row in one transaction; an empty table gives zero affected rows
                // and still commits.
                SupportSQLiteStatement acquire = WatchedEpisodeDao_Impl.this.__preparedStmtOfDeleteAll.acquire();
                try {
                    WatchedEpisodeDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        WatchedEpisodeDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WatchedEpisodeDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    WatchedEpisodeDao_Impl.this.__preparedStmtOfDeleteAll.release(acquire);
                }
            }
        }, continuation);
    }

    @Override
    public Object getAll(Continuation<? super List<WatchedEpisodeEntity>> continuation) {
        // Has no WHERE clause and no ORDER BY, so it returns the whole table in whatever order
        // SQLite gives.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM watched_episodes", 0);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<WatchedEpisodeEntity>>() {
            @Override
            public List<WatchedEpisodeEntity> call() {
                Cursor queryCopyingWindowedCursor = DBUtil.query(WatchedEpisodeDao_Impl.this.__db, acquire, false, null);
                try {
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "contentId");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "seriesId");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "season");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "episodeNum");
                    int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "watched");
                    int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "updatedAtUnix");
                    ArrayList arrayList = new ArrayList(queryCopyingWindowedCursor.getCount());
                    while (queryCopyingWindowedCursor.moveToNext()) {
                        // The watched column is read as an int and tested against 0, undoing the
                        // 1/0 encoding from bind: a stored 1 becomes true and a stored 0 becomes
                        // false. A NULL contentId comes back as a null field.
                        arrayList.add(new WatchedEpisodeEntity(queryCopyingWindowedCursor.isNull(columnIndexOrThrow) ? null : queryCopyingWindowedCursor.getString(columnIndexOrThrow), queryCopyingWindowedCursor.getInt(columnIndexOrThrow2), queryCopyingWindowedCursor.getInt(columnIndexOrThrow3), queryCopyingWindowedCursor.getInt(columnIndexOrThrow4), queryCopyingWindowedCursor.getInt(columnIndexOrThrow5) != 0, queryCopyingWindowedCursor.getLong(columnIndexOrThrow6)));
                    }
                    return arrayList;
                } finally {
                    queryCopyingWindowedCursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object forSeries(int i, Continuation<? super List<WatchedEpisodeEntity>> continuation) {
        // The series id is bound here, before the callable runs. For example, forSeries(42)
        // returns every row whose seriesId is 42, in no fixed order, or an empty list when none
        // match.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM watched_episodes WHERE seriesId = ?", 1);
        acquire.bindLong(1, i);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<WatchedEpisodeEntity>>() {
            @Override
            public List<WatchedEpisodeEntity> call() {
                Cursor queryCopyingWindowedCursor = DBUtil.query(WatchedEpisodeDao_Impl.this.__db, acquire, false, null);
                try {
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "contentId");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "seriesId");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "season");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "episodeNum");
                    int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "watched");
                    int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "updatedAtUnix");
                    ArrayList arrayList = new ArrayList(queryCopyingWindowedCursor.getCount());
                    while (queryCopyingWindowedCursor.moveToNext()) {
                        arrayList.add(new WatchedEpisodeEntity(queryCopyingWindowedCursor.isNull(columnIndexOrThrow) ? null : queryCopyingWindowedCursor.getString(columnIndexOrThrow), queryCopyingWindowedCursor.getInt(columnIndexOrThrow2), queryCopyingWindowedCursor.getInt(columnIndexOrThrow3), queryCopyingWindowedCursor.getInt(columnIndexOrThrow4), queryCopyingWindowedCursor.getInt(columnIndexOrThrow5) != 0, queryCopyingWindowedCursor.getLong(columnIndexOrThrow6)));
                    }
                    return arrayList;
                } finally {
                    queryCopyingWindowedCursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object isWatched(String str, Continuation<? super Boolean> continuation) {
        // EXISTS gives one row holding 1 or 0, and it is 1 only if a row with this contentId has
        // watched = 1. So an episode recorded as unwatched and an unknown contentId both give
        // false, and a null contentId matches nothing and also gives false.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM watched_episodes WHERE contentId = ? AND watched = 1)", 1);
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stays null only when the cursor has no row or column 0 is NULL; otherwise any
                // nonzero value in column 0 becomes true.
                Boolean bool = null;
                Cursor queryCopyingWindowedCursor = DBUtil.query(WatchedEpisodeDao_Impl.this.__db, acquire, false, null);
                try {
                    if (queryCopyingWindowedCursor.moveToFirst()) {
                        Integer valueOf = queryCopyingWindowedCursor.isNull(0) ? null : Integer.valueOf(queryCopyingWindowedCursor.getInt(0));
                        if (valueOf != null) {
                            bool = Boolean.valueOf(valueOf.intValue() != 0);
                        }
                    }
                    return bool;
                } finally {
                    queryCopyingWindowedCursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object watchedState(String str, Continuation<? super Boolean> continuation) {
        // Returns the stored flag instead of an existence test. A recorded episode gives true or
        // false, while a contentId with no row leaves the cursor empty and gives null, so a caller
        // can tell a never-recorded episode from one marked unwatched.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT watched FROM watched_episodes WHERE contentId = ?", 1);
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean bool = null;
                Cursor queryCopyingWindowedCursor = DBUtil.query(WatchedEpisodeDao_Impl.this.__db, acquire, false, null);
                try {
                    // Only the first row is read. No ORDER BY is given, so if several rows shared
                    // a contentId, SQLite decides which one is read.
                    if (queryCopyingWindowedCursor.moveToFirst()) {
                        Integer valueOf = queryCopyingWindowedCursor.isNull(0) ? null : Integer.valueOf(queryCopyingWindowedCursor.getInt(0));
                        if (valueOf != null) {
                            bool = Boolean.valueOf(valueOf.intValue() != 0);
                        }
                    }
                    return bool;
                } finally {
                    queryCopyingWindowedCursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    /**
     * No type converters are needed, because the columns hold only strings, integers and the flag
     * stored as an integer.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
