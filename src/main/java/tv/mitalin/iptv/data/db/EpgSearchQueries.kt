/*
 * Runs filtered programme reads for guide text search and catchup, and keeps a full-text index
 * over epg_programmes in step with that table. Every read goes through query, which runs on a
 * four-thread IO dispatcher and counts itself in activeReaders while its cursor is open. The index
 * sync in the companion is serialized by a mutex plus a pending flag, indexes rows in id batches,
 * and calls waitUntilIdle before each write step so it yields to guide syncs, addon loading and
 * running searches. Index readiness lives in three places: the in-memory flag, shared preferences
 * and the epg_fts_meta row. The Fts read variants return null, not an empty list, whenever the
 * index cannot answer.
 */
package tv.mitalin.iptv.data.db

import app.addon.ui.AddonManagerLoader
import android.content.Context
import android.database.Cursor
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import epg.sync.LockUtil
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.worker.EpgSyncWorker

/**
 * Filtered EPG reads for text search and catchup, plus the upkeep of the
 * full-text index over `epg_programmes`.
 */
class EpgSearchQueries(internal val db: AppDatabase) {

    /**
     * Companion state is process-wide, so every EpgSearchQueries instance shares the dispatcher,
     * the reader count and the FTS readiness and sync state.
     */
    companion object {
        // Reads run on at most four IO threads.
        private val dispatcher: CoroutineDispatcher =
            Dispatchers.IO.limitedParallelism(4)

        /**
         * Incremented and decremented around each cursor read in query; waitUntilIdle polls it, so
         * a running search delays every index write step.
         */
        val activeReaders = AtomicInteger(0)

        /**
         * Fast path for isFtsReady; volatile because the sync coroutine sets it and reader threads
         * read it without a lock.
         */
        @Volatile
        private var ftsReadyMem = false

        private const val FTS_PREFS = "epg_fts_prefs"
        private const val KEY_FTS_READY = "fts_ready"
        private const val KEY_SCHEMA_VERSION = "schema_version"
        /**
         * Compared with the schemaVersion stored in epg_fts_meta and preferences; any mismatch
         * forces a full rebuild, and isFtsReady reports not ready until the new version has been
         * written.
         */
        private const val FTS_SCHEMA_VERSION = 2
        /**
         * Width of one batch in programme ids, not a row count: gaps in ids make batches smaller
         * in rows.
         */
        private const val FTS_BATCH_SIZE = 100000L

        /**
         * True while at least one query call is between its increment and decrement of
         * activeReaders.
         */
        fun isSearchActive(): Boolean = activeReaders.get() > 0

        /**
         * Forgets the FTS-ready state after the guide has been emptied and
         * resets the index bookkeeping in `epg_fts_meta` when that table exists.
         */
        fun onGuideCleared(context: Context) {
            // Cleared first, so isFtsReady stops trusting memory before the disk flags are wiped.
            ftsReadyMem = false
            val appContext = context.applicationContext
            // Clears every key in the FTS preferences file, so both the ready flag and the stored
            // schema version go back to their defaults.
            appContext.getSharedPreferences(FTS_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
            // Failures opening the database or updating the meta row are swallowed; the
            // preferences and memory flag are already reset at this point.
            runCatching {
                val sqliteDb = AppDatabase.getInstance(appContext).openHelper.writableDatabase
                val hasMeta = sqliteDb.query(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name='epg_fts_meta' LIMIT 1",
                ).use { it.moveToFirst() }
                // Zeroing lastIndexedId together with ftsReady makes the next sync start indexing
                // from the lowest id.
                if (hasMeta) {
                    sqliteDb.execSQL(
                        "UPDATE epg_fts_meta SET lastIndexedId = 0, ftsReady = 0",
                    )
                }
            }
        }

        // ── FTS index sync ──────────────────────────────────────────────────

        private val ftsScope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO,
        )
        private val ftsSyncMutex = Mutex()
        @Volatile private var ftsSyncPending = false

        /**
         * One pass reads the meta row and the id range, decides between full rebuild, empty table,
         * incremental indexing or nothing to index, then sets the ready flags. Any
         * non-cancellation failure is logged and ends that pass without rethrowing.
         */
        internal suspend fun runFtsIndexSync(context: Context) {
            ftsSyncMutex.withLock {
                // The loop repeats while ensureFtsIndexAsync set ftsSyncPending during a pass, so
                // a request that arrives mid-sync gets a full pass after it.
                do {
                    // Cleared before the work starts, so a request made during this pass sets it
                    // again and is not lost.
                    ftsSyncPending = false
                    val syncStartedAt = SystemClock.elapsedRealtime()
                    try {
                        val sqliteDb = AppDatabase.getInstance(context).openHelper.writableDatabase
                        val prefs = context.getSharedPreferences(FTS_PREFS, Context.MODE_PRIVATE)

                        val hasFtsTable = sqliteDb.query(
                            "SELECT 1 FROM sqlite_master WHERE type='table' AND name='epg_programmes_fts' LIMIT 1",
                        ).use { it.moveToFirst() }
                        val hasMetaTable = sqliteDb.query(
                            "SELECT 1 FROM sqlite_master WHERE type='table' AND name='epg_fts_meta' LIMIT 1",
                        ).use { it.moveToFirst() }

                        // Defaults used when the meta table or its singleton row is missing; with
                        // no meta table needsFullRebuild is already true.
                        var lastIndexedId = 0L
                        var storedSchemaVersion = 0
                        var storedFtsReady = false
                        if (hasMetaTable) {
                            sqliteDb.query(
                                "SELECT lastIndexedId, ftsReady, schemaVersion FROM epg_fts_meta WHERE singleton = 1 LIMIT 1",
                            ).use { cursor ->
                                if (cursor.moveToFirst()) {
                                    lastIndexedId = cursor.getLong(0)
                                    storedFtsReady = cursor.getInt(1) != 0
                                    storedSchemaVersion = cursor.getInt(2)
                                }
                            }
                        }
                        // An empty epg_programmes gives NULL for both aggregates, mapped to 0 to
                        // 0; maxId == 0 is then treated as the empty-guide case below.
                        val (minId, maxId) = sqliteDb.query(
                            "SELECT (SELECT MIN(id) FROM epg_programmes), (SELECT MAX(id) FROM epg_programmes)",
                        ).use { cursor ->
                            if (cursor.moveToFirst() && !cursor.isNull(0) && !cursor.isNull(1)) {
                                cursor.getLong(0) to cursor.getLong(1)
                            } else {
                                0L to 0L
                            }
                        }
                        // Only checked when the meta row says nothing is indexed: rows already in
                        // the docsize table would then be stale index content, so a full rebuild
                        // is forced. A failing probe counts as having rows.
                        val docsizeHasRows = lastIndexedId == 0L && hasFtsTable &&
                            runCatching {
                                sqliteDb.query(
                                    "SELECT 1 FROM epg_programmes_fts_docsize LIMIT 1",
                                ).use { it.moveToFirst() }
                            }.getOrDefault(true)
                        // Example: meta says lastIndexedId 500000 but the table's MAX(id) is now
                        // 300000, so maxId < lastIndexedId and the index is rebuilt from scratch.
                        val needsFullRebuild =
                            !hasFtsTable ||
                                !hasMetaTable ||
                                storedSchemaVersion != FTS_SCHEMA_VERSION ||
                                maxId < lastIndexedId ||
                                docsizeHasRows
                        if (needsFullRebuild) {
                            // Index is missing, outdated or inconsistent: start over.
                            lastIndexedId = 0L
                            storedFtsReady = false
                            ftsReadyMem = false
                            // Written before the reset step so a crash mid-rebuild leaves the disk
                            // flag saying not ready.
                            prefs.edit().putBoolean(KEY_FTS_READY, false).putInt(KEY_SCHEMA_VERSION, FTS_SCHEMA_VERSION).apply()
                            waitUntilIdle()
                            LockUtil.withLock(FtsIndexResetStep(sqliteDb))
                        }

                        // Empty guide: nothing to insert, but triggers are still created so rows
                        // added later get indexed, and the index is marked ready.
                        if (maxId == 0L) {
                            ensureFtsTriggersIfMissing(sqliteDb)
                            if (!storedFtsReady) {
                                waitUntilIdle()
                                LockUtil.withLock(FtsReadyAtZeroStep(sqliteDb))
                            }
                            prefs.edit()
                                .putBoolean(KEY_FTS_READY, true)
                                .putInt(KEY_SCHEMA_VERSION, FTS_SCHEMA_VERSION)
                                .apply()
                            ftsReadyMem = true
                        } else if (lastIndexedId < maxId) {
                            // Index the rows not yet covered, in batches, waiting for
                            // idle time before each batch.
                            val fullRebuild = lastIndexedId == 0L
                            val insertFullRebuild = """
                                INSERT INTO epg_programmes_fts(docid, title, description)
                                SELECT id, title, description
                                FROM epg_programmes
                                WHERE id > ? AND id <= ? AND endUnix >= ?
                            """.trimIndent()
                            // Rows that triggers already added since the last indexed id are
                            // skipped by looking for their docid in the docsize table.
                            val insertIncremental = """
                                INSERT INTO epg_programmes_fts(docid, title, description)
                                SELECT id, title, description
                                FROM epg_programmes
                                WHERE id > ? AND id <= ? AND endUnix >= ?
                                  AND NOT EXISTS (
                                      SELECT 1 FROM epg_programmes_fts_docsize WHERE docid = epg_programmes.id
                                  )
                            """.trimIndent()
                            val insertSql = if (fullRebuild) insertFullRebuild else insertIncremental

                            // Days of past guide to keep, defaulting to 7 and clamped to 1..14;
                            // programmes that ended before the cutoff are not indexed.
                            val pastDays = context.getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)
                                .getInt("past_days_to_keep", 7)
                                .coerceIn(1, 14)
                            val nowSec = System.currentTimeMillis() / 1000L
                            // Example: 7 days gives a cutoff of now minus 604800 seconds.
                            val cutoffSec = nowSec - (pastDays * 24L * 60L * 60L)

                            // Starts just below the lowest existing id when the table's ids begin
                            // above lastIndexedId. Example: minId 1000001 with lastIndexedId 0
                            // gives 1000000, so the first batch covers ids 1000001..1100000
                            // instead of walking empty ranges.
                            var cursor = maxOf(lastIndexedId, minId - 1)
                            var targetMaxId = maxId
                            while (cursor < targetMaxId) {
                                waitUntilIdle()
                                // Batch bounds are exclusive at the start and inclusive at the
                                // end, matching the id > ? AND id <= ? placeholders.
                                val batchEnd = minOf(cursor + FTS_BATCH_SIZE, targetMaxId)
                                LockUtil.withLock(
                                    FtsBatchInsertStep(sqliteDb, insertSql, Ref.LongRef().also { it.element = cursor }, batchEnd, cutoffSec)
                                )
                                // Advanced only after the batch step returns; a thrown error
                                // leaves the meta row at its last stored id for the next run.
                                cursor = batchEnd
                                // Pick up programmes that arrived during this sync.
                                targetMaxId = maxOf(targetMaxId, sqliteDb.query("SELECT COALESCE(MAX(id), 0) FROM epg_programmes").use { c ->
                                    if (c.moveToFirst()) c.getLong(0) else targetMaxId
                                })
                            }

                            // Triggers keep the index current from here on.
                            ensureFtsTriggersIfMissing(sqliteDb)
                            // The final cursor becomes the stored lastIndexedId, so a later
                            // incremental run resumes after it.
                            waitUntilIdle()
                            LockUtil.withLock(FtsReadyAtCursorStep(sqliteDb, Ref.LongRef().also { it.element = cursor }))
                            prefs.edit()
                                .putBoolean(KEY_FTS_READY, true)
                                .putInt(KEY_SCHEMA_VERSION, FTS_SCHEMA_VERSION)
                                .apply()
                            ftsReadyMem = true
                        } else {
                            // Already indexed up to maxId: only make sure the triggers
                            // and the ready flags are in place.
                            ensureFtsTriggersIfMissing(sqliteDb)
                            // The meta row is rewritten only when it did not already say ready;
                            // the preferences are also checked before writing, to skip a needless
                            // apply.
                            if (!storedFtsReady) {
                                waitUntilIdle()
                                LockUtil.withLock(FtsReadyAtMaxIdStep(sqliteDb, maxId))
                            }
                            if (!(prefs.getBoolean(KEY_FTS_READY, false) &&
                                    prefs.getInt(KEY_SCHEMA_VERSION, 0) == FTS_SCHEMA_VERSION)
                            ) {
                                prefs.edit()
                                    .putBoolean(KEY_FTS_READY, true)
                                    .putInt(KEY_SCHEMA_VERSION, FTS_SCHEMA_VERSION)
                                    .apply()
                            }
                            ftsReadyMem = true
                        }
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops; other exceptions are
                        // logged and do not escape the loop.
                        throw error
                    } catch (error: Exception) {
                        DiagnosticLog.logError("search", "fts index sync failed", error)
                    }
                } while (ftsSyncPending)
            }
            // A request that came after the last check of the loop above starts a new run.
            if (ftsSyncPending) ensureFtsIndexAsync(context)
        }

        /**
         * Flags a request first, then starts a coroutine only when no sync holds the mutex; a
         * running sync picks up the flag in its loop condition.
         */
        fun ensureFtsIndexAsync(context: Context) {
            val appContext = context.applicationContext
            ftsSyncPending = true
            // This check and the mutex acquisition are not atomic; the pending check after the
            // loop in runFtsIndexSync covers a request that lands between them.
            if (ftsSyncMutex.isLocked) {
                return
            }
            // Runs on a SupervisorJob scope, so a failed sync does not cancel later launches.
            ftsScope.launch {
                runFtsIndexSync(appContext)
            }
        }

        /**
         * Converts a search term into a MATCH expression of prefix tokens, or
         * null when the term contains LIKE wildcards or has no token of at
         * least two letters or digits.
         */
        internal fun ftsMatchQuery(term: String): String? {
            // Terms with LIKE wildcards get no MATCH form and so never use the index.
            if (term.contains('%') || term.contains('_')) return null
            // Splits on every character that is not a letter or digit, lowercasing each run.
            // Example: "Dr. Who 2" gives dr, who and 2.
            val tokens = buildList {
                var index = 0
                while (index < term.length) {
                    while (index < term.length && !term[index].isLetterOrDigit()) index++
                    if (index >= term.length) break
                    val start = index
                    while (index < term.length && term[index].isLetterOrDigit()) index++
                    add(term.substring(start, index).lowercase(Locale.ROOT))
                }
            }
            // Tokens shorter than two characters are dropped; when none remain the empty join
            // becomes null. Example: "Dr. Who 2" becomes "dr* who*", and "a b" becomes null.
            if (tokens.isEmpty()) return null
            return tokens
                .filter { it.length >= 2 }
                .joinToString(" ") { "$it*" }
                .takeIf { it.isNotEmpty() }
        }

        /**
         * Has a side effect: every call that misses the memory flag schedules an index sync, even
         * when the disk flags say ready.
         */
        fun isFtsReady(context: Context): Boolean {
            if (ftsReadyMem) return true
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(FTS_PREFS, Context.MODE_PRIVATE)
            // Ready on disk only when the flag is set and the stored schema version matches the
            // current one.
            val fromDisk =
                prefs.getBoolean(KEY_FTS_READY, false) && prefs.getInt(KEY_SCHEMA_VERSION, 0) == FTS_SCHEMA_VERSION
            ensureFtsIndexAsync(appContext)
            if (fromDisk) {
                ftsReadyMem = true
                return true
            }
            return false
        }

        /**
         * LIKE over title or description for plain ASCII terms; a case-folded
         * instr() match when the term has non-ASCII characters or LIKE wildcards.
         */
        private fun textPredicate(term: String): Pair<String, List<String>> {
            // Any character at or above U+0080, or a LIKE wildcard, selects the instr branch,
            // which matches the term literally against lowercased text.
            if (term.any { it >= '\u0080' || it == '%' || it == '_' }) {
                val lowered = term.lowercase(Locale.ROOT)
                // Empty descriptions are skipped before lowering them; both placeholders get the
                // same lowered term.
                return "(instr(lower(title), ?) > 0 OR (description <> '' AND instr(lower(description), ?) > 0))" to
                    listOf(lowered, lowered)
            }
            // The plain term goes inside the pattern unescaped; the branch above already routed
            // terms containing % or _ away from LIKE.
            val pattern = "%$term%"
            return "(title LIKE ? OR description LIKE ?)" to listOf(pattern, pattern)
        }

        private suspend fun ensureFtsTriggersIfMissing(sqliteDb: SupportSQLiteDatabase) {
            val triggerCount = sqliteDb.query(
                "SELECT COUNT(*) FROM sqlite_master WHERE type='trigger' AND name IN ('epg_programmes_fts_bu', 'epg_programmes_fts_au')",
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
            // Both named triggers must exist; with zero or one of them the creation step runs.
            if (triggerCount >= 2) return
            waitUntilIdle()
            LockUtil.withLock(FtsTriggerCreationStep(sqliteDb))
        }

        /**
         * Polls every 250 ms with no upper bound until no guide sync worker exists, its scope is
         * inactive, no search is reading and the addon manager is not loading.
         */
        private suspend fun waitUntilIdle() {
            while (true) {
                if (EpgSyncWorker.instance == null &&
                    !EpgSyncWorker.syncScope.isActive() &&
                    !isSearchActive() &&
                    !AddonManagerLoader.isLoading()
                ) {
                    return
                }
                kotlinx.coroutines.delay(250)
            }
        }
    }

    /**
     * Produces one ? per element, e.g. three ids give "?,?,?"; callers return early on an empty
     * list.
     */
    private fun placeholders(list: List<String>): String = list.joinToString(",") { "?" }

    /**
     * Column order must match the SELECT lists below: id, channelTvgId, title, startUnix, endUnix.
     */
    internal fun programme(cursor: Cursor): EpgSearchProgramme =
        EpgSearchProgramme(
            id = cursor.getLong(0),
            channelTvgId = cursor.getString(1),
            title = cursor.getString(2),
            startUnix = cursor.getLong(3),
            endUnix = cursor.getLong(4),
        )

    /**
     * Runs the statement on the limited dispatcher and maps all rows into a list. Coroutine
     * cancellation cancels the signal, which aborts the running SQLite query.
     */
    private suspend fun <T> query(
        sql: String,
        args: List<Any?>,
        mapper: (Cursor) -> T,
    ): List<T> = suspendCancellableCoroutine { cont ->
        val signal = CancellationSignal()
        cont.invokeOnCancellation { signal.cancel() }
        dispatcher.dispatch(cont.context, Runnable {
            // A coroutine cancelled before the runnable starts does not open a cursor or touch
            // activeReaders.
            if (signal.isCanceled) return@Runnable
            activeReaders.incrementAndGet()
            try {
                // The cursor count presizes the list; mapping happens on the dispatcher thread
                // while the reader count is held.
                val rows = db.openHelper.readableDatabase
                    .query(SimpleSQLiteQuery(sql, args.toTypedArray()), signal)
                    .use { cursor ->
                        val result = ArrayList<T>(if (cursor.count > 0) cursor.count else 0)
                        while (cursor.moveToNext()) {
                            result.add(mapper(cursor))
                        }
                        result
                    }
                // Resumed inside the try, so activeReaders drops only after the continuation has
                // received the rows.
                cont.resume(rows)
            } catch (e: Throwable) {
                cont.resumeWithException(e)
            } finally {
                activeReaders.decrementAndGet()
            }
        })
    }

    /**
     * Prefers channel ids from epg_channel_sources and falls back to the programme table only when
     * that table is empty.
     */
    suspend fun distinctChannelIds(): List<String> {
        // Prefer the small channel-to-source mapping table.
        val sourced = query(
            "SELECT channelTvgId FROM epg_channel_sources",
            emptyList(),
        ) { it.getString(0) }
        // Recursive skip-scan: each step asks the channel index for the next greater channelTvgId,
        // costing one index seek per distinct channel instead of scanning every programme.
        if (sourced.isNotEmpty()) return sourced
        // Otherwise walk the channel index one distinct key at a time.
        return query(
            """
            WITH RECURSIVE keys(k) AS (
                SELECT MIN(channelTvgId) FROM epg_programmes
                UNION ALL
                SELECT (
                    SELECT MIN(channelTvgId)
                    FROM epg_programmes INDEXED BY index_epg_programmes_channel_start_end
                    WHERE channelTvgId > keys.k
                )
                FROM keys
                WHERE keys.k IS NOT NULL
            )
            SELECT k FROM keys WHERE k IS NOT NULL
            """.trimIndent(),
            emptyList(),
        ) { it.getString(0) }
    }

    /**
     * Lists programmes that end after fromTime and match the text, ordered by start. A null
     * channel list means all channels; the optional time range bounds startUnix inclusively at
     * both ends.
     */
    suspend fun upcoming(
        channelIds: List<String>?,
        searchText: String,
        fromTime: Long,
        limit: Int,
        timeRange: LongRange? = null,
    ): List<EpgSearchProgramme> {
        // An empty list would yield IN (), which SQLite rejects, so it returns no rows instead.
        if (channelIds != null && channelIds.isEmpty()) return emptyList()
        // Force the (channel, start, end) index only when a time range is given.
        val timeHint = if (timeRange != null) "INDEXED BY index_epg_programmes_channel_start_end" else ""
        val channelClause = if (channelIds != null) "channelTvgId IN (${placeholders(channelIds)}) AND " else ""
        val timeClause = if (timeRange != null) "startUnix >= ? AND startUnix <= ? AND " else ""
        val (textSql, textArgs) = textPredicate(searchText)
        val sql = """
            SELECT id, channelTvgId, title, startUnix, endUnix
            FROM epg_programmes $timeHint
            WHERE $channelClause${timeClause}endUnix > ? AND $textSql
            ORDER BY startUnix ASC LIMIT ?
        """.trimIndent()
        // Argument order mirrors the placeholders: channel ids, range start and end, fromTime, the
        // two text arguments, then the limit.
        val args = buildList {
            if (channelIds != null) addAll(channelIds)
            if (timeRange != null) {
                add(timeRange.first)
                add(timeRange.last)
            }
            add(fromTime)
            addAll(textArgs)
            add(limit)
        }
        return query(sql, args) { programme(it) }
    }

    /**
     * startTime is bound to both endUnix <= ? and startUnix < ?, endTime to startUnix >= ?.
     * Example: startTime 1000 and endTime 400 return programmes starting in 400..999 that had
     * ended by 1000, newest first.
     */
    suspend fun catchup(
        channelIds: List<String>?,
        searchText: String,
        startTime: Long,
        endTime: Long,
        limit: Int,
    ): List<EpgSearchProgramme> {
        // Same empty-list guard as upcoming.
        if (channelIds != null && channelIds.isEmpty()) return emptyList()
        // Force the (channel, start, end) index only when filtering by channel.
        val timeHint = if (channelIds != null) "INDEXED BY index_epg_programmes_channel_start_end" else ""
        val channelClause = if (channelIds != null) "channelTvgId IN (${placeholders(channelIds)}) AND " else ""
        val (textSql, textArgs) = textPredicate(searchText)
        val sql = """
            SELECT id, channelTvgId, title, startUnix, endUnix
            FROM epg_programmes $timeHint
            WHERE ${channelClause}endUnix <= ? AND startUnix >= ? AND startUnix < ? AND $textSql
            ORDER BY startUnix DESC LIMIT ?
        """.trimIndent()
        // Order must match endUnix <= ?, startUnix >= ?, startUnix < ?, then the text arguments
        // and the limit.
        val args = buildList {
            if (channelIds != null) addAll(channelIds)
            add(startTime)
            add(endTime)
            add(startTime)
            addAll(textArgs)
            add(limit)
        }
        return query(sql, args) { programme(it) }
    }

    // ── FTS-backed search ───────────────────────────────────────────────────

    /**
     * Same as [upcoming], narrowed through the `epg_programmes_fts` index.
     * Returns null when the index isn't ready or the term has no MATCH form
     * ([ftsMatchQuery]); a failing query marks the index as not ready,
     * schedules a new sync and also returns null.
     */
    suspend fun upcomingFts(
        context: Context,
        searchText: String,
        fromTime: Long,
        timeRange: LongRange? = null,
    ): List<EpgSearchProgramme>? {
        // Checked first, so a not-ready index also schedules a sync through isFtsReady before
        // returning null.
        if (!isFtsReady(context)) return null
        val match = ftsMatchQuery(searchText) ?: return null
        val timeClause = if (timeRange != null) "startUnix >= ? AND startUnix <= ? AND " else ""
        // The text predicate is applied again after MATCH, so results still need a substring match
        // of the whole term, not just token prefixes.
        val (textSql, textArgs) = textPredicate(searchText)
        // The MATCH argument comes first because the FTS subquery is the first placeholder in the
        // statement.
        val args = buildList {
            add(match)
            if (timeRange != null) { add(timeRange.first); add(timeRange.last) }
            add(fromTime)
            addAll(textArgs)
        }
        // The row limit is fixed at 10000 here, unlike upcoming which takes a limit.
        return try {
            query(
                """
                SELECT id, channelTvgId, title, startUnix, endUnix
                FROM epg_programmes
                WHERE id IN (SELECT docid FROM epg_programmes_fts WHERE epg_programmes_fts MATCH ?)
                  AND ${timeClause}endUnix > ? AND $textSql
                ORDER BY startUnix ASC LIMIT 10000
                """.trimIndent(),
                args,
            ) { programme(it) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Coroutine cancellation passes through so the caller's scope sees it; any other error
            // is taken as a broken index.
            throw e
        } catch (e: Exception) {
            // The index can't be trusted: have it rebuilt.
            ftsReadyMem = false
            // Resets memory, preferences and the meta row, so the sync started next rebuilds from
            // id 0.
            onGuideCleared(context)
            ensureFtsIndexAsync(context)
            null
        }
    }

    /** [catchup] served from the FTS index; semantics as [upcomingFts]. */
    suspend fun catchupFts(
        context: Context,
        searchText: String,
        startTime: Long,
        endTime: Long,
    ): List<EpgSearchProgramme>? {
        // Same readiness and MATCH checks as upcomingFts, each returning null.
        if (!isFtsReady(context)) return null
        val match = ftsMatchQuery(searchText) ?: return null
        val (textSql, textArgs) = textPredicate(searchText)
        // Bound in the order MATCH, startTime, endTime, startTime, text arguments, mirroring
        // catchup.
        val args = buildList {
            add(match)
            add(startTime); add(endTime); add(startTime)
            addAll(textArgs)
        }
        return try {
            query(
                """
                SELECT id, channelTvgId, title, startUnix, endUnix
                FROM epg_programmes
                WHERE id IN (SELECT docid FROM epg_programmes_fts WHERE epg_programmes_fts MATCH ?)
                  AND endUnix <= ? AND startUnix >= ? AND startUnix < ? AND $textSql
                ORDER BY startUnix DESC LIMIT 10000
                """.trimIndent(),
                args,
            ) { programme(it) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Same recovery as upcomingFts: mark not ready, reset bookkeeping, schedule a sync and
            // return null.
            ftsReadyMem = false
            onGuideCleared(context)
            ensureFtsIndexAsync(context)
            null
        }
    }
}
