/*
 * Keeps a search-history table through Room: upsert saves or overwrites one entry, getRecent reads
 * the ten entries with the largest lastUsedUnix, pruneToLimit keeps only the fifty newest, and
 * clear empties the table. Each method hands its work to CoroutinesRoom.execute, so callers run it
 * as a suspending call and get the result through the continuation. The constructor builds the
 * insertion adapter and the two shared delete statements once, and every later call reuses them.
 * upsert does not prune, so a caller that wants the table kept small must call pruneToLimit itself
 * after writing.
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

public final class SearchHistoryDao_Impl implements SearchHistoryDao {
    private final RoomDatabase __db;
    /**
     * Writes all three columns with INSERT OR REPLACE, so saving an entry that conflicts with an
     * existing row on a key overwrites that row instead of failing.
     */
    private final EntityInsertionAdapter __insertionAdapterOfSearchHistoryEntity;
    /**
     * Each shared statement lends out a compiled statement through acquire, and it must be handed
     * back through release; clear and pruneToLimit do that in finally blocks.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;
    private final SharedSQLiteStatement __preparedStmtOfPruneToLimit;

    public SearchHistoryDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfSearchHistoryEntity = new EntityInsertionAdapter<SearchHistoryEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `search_history` (`normalisedQuery`,`rawQuery`,`lastUsedUnix`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SearchHistoryEntity value) {
                // bindString does not accept null, so a null property is bound as SQL NULL
                // instead.
                if (value.getNormalisedQuery() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getNormalisedQuery());
                }
                if (value.getRawQuery() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getRawQuery());
                }
                // Bound with no null check; this timestamp is the sort key for both getRecent and
                // pruneToLimit.
                stmt.bindLong(3, value.getLastUsedUnix());
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM search_history";
            }
        };
        this.__preparedStmtOfPruneToLimit = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Keeps the 50 rows with the largest lastUsedUnix and deletes the rest. With 53
                // rows, the subquery lists the 50 newest keys and the 3 oldest rows fall outside
                // it. With 50 or fewer rows, nothing is deleted. Rows tied at the cutoff timestamp
                // have no further ordering, so SQLite decides which of them survive.
                return "DELETE FROM search_history WHERE normalisedQuery NOT IN (SELECT normalisedQuery FROM search_history ORDER BY lastUsedUnix DESC LIMIT 50)";
            }
        };
    }

    @Override
    public Object upsert(final SearchHistoryEntity searchHistoryEntity, Continuation<? super Unit> continuation) {
        // The true flag marks this as a write, which Room runs on its transaction path; the
        // explicit begin and end below still make the insert commit or roll back as one unit.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                SearchHistoryDao_Impl.this.__db.beginTransaction();
                try {
                    SearchHistoryDao_Impl.this.__insertionAdapterOfSearchHistoryEntity.insert(searchHistoryEntity);
                    // Marking success is what makes endTransaction commit. If insert throws, this
                    // line is skipped and the finally block rolls the insert back.
                    SearchHistoryDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    SearchHistoryDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getRecent(Continuation<? super List<SearchHistoryEntity>> continuation) {
        // Takes a pooled query with no bind arguments. The callable's finally block hands it back
        // through release, so it must not be used after that.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM search_history ORDER BY lastUsedUnix DESC LIMIT 10", 0);
        // false marks a read. The CancellationSignal lets a cancelled coroutine stop the query
        // that is running.
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<SearchHistoryEntity>>() {
            @Override
            public List<SearchHistoryEntity> call() {
                Cursor queryCopyingWindowedCursor = DBUtil.query(SearchHistoryDao_Impl.this.__db, acquire, false, null);
                try {
                    // Columns are found by name, so the column order of SELECT * does not matter,
                    // and a missing column throws rather than reading the wrong field.
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "normalisedQuery");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "rawQuery");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(queryCopyingWindowedCursor, "lastUsedUnix");
                    // Sized from the cursor's row count, which the LIMIT caps at 10; an empty
                    // table gives an empty list, not null.
                    ArrayList arrayList = new ArrayList(queryCopyingWindowedCursor.getCount());
                    while (queryCopyingWindowedCursor.moveToNext()) {
                        arrayList.add(new SearchHistoryEntity(queryCopyingWindowedCursor.isNull(columnIndexOrThrow) ? null : queryCopyingWindowedCursor.getString(columnIndexOrThrow), queryCopyingWindowedCursor.isNull(columnIndexOrThrow2) ? null : queryCopyingWindowedCursor.getString(columnIndexOrThrow2), queryCopyingWindowedCursor.getLong(columnIndexOrThrow3)));
                    }
                    return arrayList;
                } finally {
                    // The cursor is closed and the pooled query released both when mapping
                    // succeeds and when it throws.
                    queryCopyingWindowedCursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object clear(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The statement is acquired before the transaction and released only after it
                // ends, so no other caller reuses this compiled statement while the delete runs.
                SupportSQLiteStatement acquire = SearchHistoryDao_Impl.this.__preparedStmtOfClear.acquire();
                try {
                    SearchHistoryDao_Impl.this.__db.beginTransaction();
                    try {
                        // Removes every row. On an empty table it affects zero rows and still
                        // commits.
                        acquire.executeUpdateDelete();
                        SearchHistoryDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        SearchHistoryDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    SearchHistoryDao_Impl.this.__preparedStmtOfClear.release(acquire);
                }
            }
        }, continuation);
    }

    @Override
    public Object pruneToLimit(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Follows the same acquire, transaction, release order as clear, but runs the
                // keep-fifty delete.
                SupportSQLiteStatement acquire = SearchHistoryDao_Impl.this.__preparedStmtOfPruneToLimit.acquire();
                try {
                    SearchHistoryDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        SearchHistoryDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        SearchHistoryDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    SearchHistoryDao_Impl.this.__preparedStmtOfPruneToLimit.release(acquire);
                }
            }
        }, continuation);
    }

    /**
     * No type converters are needed, because every column maps straight to a String or a long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
