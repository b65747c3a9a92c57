package tv.mitalin.iptv.data

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Rolling on-disk diagnostic log.
 *
 * Buffers log lines in memory and flushes them to a small set of size-rotated
 * files under `<filesDir>/diagnostics/`. Files older than [RETENTION_DAYS] days
 * are removed by [deleteStaleFiles].
 *
 * Designed to be cheap to call from hot paths. The actual disk write happens on
 * a shared background executor after a short delay, so a burst of lines ends up
 * in a single write.
 */
object DiagnosticLog {
    private const val RETENTION_DAYS = 7
    private const val MAX_TOTAL_BYTES = 768 * 1024L  // rotate once the active file would grow past this
    private const val MAX_ROTATIONS = 3
    private const val FLUSH_DELAY_MS = 4000L         // batch writes within 4s window
    private const val MAX_LINE_BYTES = 1500          // truncate runaway messages
    private const val MAX_FLUSH_BATCH = 400          // hard cap on buffered lines per flush

    @Volatile var appContext: Context? = null
    internal val bufferLock = Any()
    private val fileLock = Any()
    // Pending entries; formatting happens later inside flush() rather than
    // on the caller's thread.
    internal val pending = ArrayList<TimedMessage>(64)
    @Volatile internal var flushScheduled = false
    internal val executor by lazy { HttpClientFactory.SCHEDULER_EXECUTOR() as java.util.concurrent.ScheduledThreadPoolExecutor }

    /** Lightweight typed pending entry; formatting deferred to [flush]. */
    internal data class TimedMessage(
        val timestamp: Long,
        val tag: String,
        val message: String,
    )

    // Per-key rate limiter: caps how many events with the same key are
    // buffered per minute.
    private val rateCounters = ConcurrentHashMap<String, IntArray>() // [count, suppressed]
    private val lastRateTimes = ConcurrentHashMap<String, Long>()

    /**
     * Runtime logging switch. `null` means no override: the persisted
     * preference decides, and it defaults to enabled.
     */
    @Volatile internal var loggingOverride: Boolean? = null

    fun setLoggingEnabled(enabled: Boolean?) {
        loggingOverride = enabled
    }

    /**
     * Installs a default uncaught-exception handler that records the crash
     * and then hands it on to the previously installed handler, so the
     * system's "application has stopped" dialog still appears.
     */
    fun installCrashHandler(context: Context) {
        appContext = context.applicationContext
        // The old handler must be captured before replacing it, or the crash would never reach it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                recordCrash(thread, throwable)
            } catch (_: Throwable) {}
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Records an uncaught crash and writes it to disk right away. */
    fun recordCrash(thread: Thread, throwable: Throwable) {
        // An explicit false skips the preference read. A failed read counts as enabled.
        if (loggingOverride == false) return
        val context = appContext ?: return
        if (loggingOverride == null) {
            val enabled = runCatching {
                context.applicationContext.getSharedPreferences("diagnostic_log_prefs", Context.MODE_PRIVATE)
                    .getBoolean("diagnostic_logging_enabled", true)
            }.getOrDefault(true)
            if (!enabled) return
        }
        // Covers the throwable plus up to three causes. take() also bounds a cyclic cause chain.
        val report = generateSequence(throwable) { it.cause }
            .take(4)
            .joinToString("\n  caused by ") { "${it.javaClass.name}: ${it.message}" }
        synchronized(bufferLock) {
            pending += TimedMessage(
                timestamp = System.currentTimeMillis(),
                tag = "crash",
                message = "FATAL uncaught on thread=${thread.name}\n  $report",
            )
        }
        // Synchronously flush so the entry survives the imminent
        // process death. Best-effort - disk IO failures are ignored.
        runCatching { flush(context) }
    }

    fun logError(tag: String, message: String, throwable: Exception) {
        // Skip the cause-chain formatting entirely when logging is switched off.
        if (loggingOverride == false) return
        val formattedThrowable = generateSequence<Throwable>(throwable) { it.cause }
            .take(3)
            .joinToString(" | caused by ") { "${it.javaClass.name}: ${it.message}" }
        // This allows 30 per minute. The "err:" key counts separately from plain log calls with
        // the same tag.
        log(tag, MAX_ROTATIONS * 10, "$message $formattedThrowable", "err:$tag")
    }

    /**
     * Returns the number of events suppressed in the previous window when a new
     * window starts, 0 when the event may be logged, or null when it is suppressed.
     */
    private fun checkRateLimit(limit: Int, key: String): Int? {
        // elapsedRealtime is monotonic, so wall-clock changes do not shift rate windows.
        val now = SystemClock.elapsedRealtime()
        val lastTime = lastRateTimes[key]
        // putIfAbsent-based insert: two interleaved first-callers can't both
        // create a fresh counter; the loser's array is discarded.
        val counts = rateCounters.getOrPut(key) { IntArray(2) } as IntArray
        synchronized(counts) {
            // A new window counts this event as its first and reports the previous window's
            // suppressed total. With limit 30 and 45 events in one minute, 30 are kept and the
            // next event after 60s returns 15.
            if (lastTime == null || now - lastTime >= 60_000L) {
                lastRateTimes[key] = now
                val suppressed = counts[1]
                counts[0] = 1
                counts[1] = 0
                return suppressed
            }
            // The first event of each window is always kept, even when limit is 0 or less.
            if (counts[0] < limit) {
                counts[0]++
                return 0
            }
            counts[1]++
            return null
        }
    }

    /** Append a line to the in-memory buffer; cheap, no disk IO on caller thread. */
    fun log(tag: String, message: String, rateKey: String = tag) = log(tag, MAX_ROTATIONS * 10, message, rateKey)

    fun log(tag: String, limit: Int, message: String, rateKey: String) {
        if (loggingOverride == false) return
        val suppressedCount = checkRateLimit(limit, rateKey)
        if (suppressedCount == null) return
        // Buffer the typed message; formatting is deferred to flush() so
        // callers don't pay for it on every log.
        val now = System.currentTimeMillis()
        synchronized(bufferLock) {
            // Drops the oldest entry to make room when the buffer is full.
            if (pending.size >= MAX_FLUSH_BATCH) pending.removeAt(0)
            if (suppressedCount > 0) {
                pending += TimedMessage(
                    timestamp = now,
                    tag = tag,
                    message = "($suppressedCount similar events suppressed in last minute) [$rateKey]"
                )
            }
            pending += TimedMessage(timestamp = now, tag = tag, message = message)
        }
        if (!flushScheduled) {
            flushScheduled = true
            runCatching {
                executor.schedule(Runnable {
                    // Without a context nothing is flushed and the lines stay pending.
                    appContext?.let { ctx -> runCatching { flush(ctx) } }
                    flushScheduled = false
                }, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS)
            }.onFailure { flushScheduled = false }
        }
    }

    /** Drain the in-memory buffer to disk. */
    fun flush(context: Context) {
        // Only the copy happens under bufferLock; formatting and disk IO run outside it, so
        // loggers never wait on the disk.
        val snapshot = synchronized(bufferLock) {
            if (pending.isEmpty()) return
            val copy = ArrayList(pending)
            pending.clear()
            copy
        }
        // Re-apply the logging gate at flush time. Without an override the
        // persisted preference decides; logging is on by default.
        val masterEnabled = loggingOverride
            ?: context.applicationContext.getSharedPreferences("diagnostic_log_prefs", Context.MODE_PRIVATE)
                .getBoolean("diagnostic_logging_enabled", true)
        // When disabled, the snapshot is discarded, not kept for later.
        if (!masterEnabled) return
        // Format + redact every entry on this thread, then append them to
        // disk as a single blob.
        val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", java.util.Locale.US).apply {
            // The pattern prints a literal Z, so the formatter must be in UTC for that suffix to
            // hold.
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }
        val sb = StringBuilder(snapshot.size * 120)
        for (entry in snapshot) {
            sb.append(ts.format(java.util.Date(entry.timestamp)))
            sb.append(" [").append(entry.tag).append("] ")
            // take() counts characters, not UTF-8 bytes. Continuation lines get four spaces, so
            // only record starts begin with a digit, which getLogRange depends on.
            sb.append(Redactor.redact(entry.message.take(MAX_LINE_BYTES)).replace("\n", "\n    "))
            sb.append('\n')
        }
        val toWrite = sb.toString()
        val bytes = toWrite.toByteArray(Charsets.UTF_8)
        synchronized(fileLock) {
            val dir = getDiagnosticsDir(context).also { it.mkdirs() }
            val active = File(dir, getLogFileName(0))

            // Rotate by size. Keep at most MAX_ROTATIONS files; oldest is dropped.
            if (active.length() + bytes.size > MAX_TOTAL_BYTES) {
                File(dir, getLogFileName(MAX_ROTATIONS - 1)).delete()
                for (i in MAX_ROTATIONS - 2 downTo 0) {
                    val src = File(dir, getLogFileName(i))
                    if (src.exists()) src.renameTo(File(dir, getLogFileName(i + 1)))
                }
            }
            // Opens in append mode. After a rotation the file does not exist yet and is created
            // here.
            FileOutputStream(active, true).use { it.write(bytes) }
        }
    }

    /** Returns the diagnostics directory. */
    fun getDiagnosticsDir(context: Context): File =
        File(context.applicationContext.filesDir, "diagnostics")

    /**
     * Loads the trailing [bytes] of the rolling log as a UTF-8 string.
     */
    fun readRecentLogs(context: Context, bytes: Int): String {
        // Best-effort flush of the pending in-memory buffer before reading so
        // that a freshly-logged line is included in the tail view.
        runCatching { flush(context.applicationContext) }
        synchronized(fileLock) {
            // Any IO failure yields an empty string.
            return runCatching {
                var remaining = bytes.toLong()
                val out = StringBuilder()
                // Walk newest to oldest, prepending so the buffer ends up in
                // chronological order. Stop once we exhaust the budget.
                val files = getLogFiles(context).asReversed()
                for (f in files) {
                    if (remaining <= 0) break
                    val sz = f.length()
                    // Example: bytes=1000, diag-0 is 600 bytes and diag-1 is 5000. All of diag-0
                    // is read, then the last 400 bytes of diag-1.
                    val take = minOf(sz, remaining)
                    val raw = RandomAccessFile(f, "r").use { raf ->
                        raf.seek(sz - take)
                        // This fits in an Int because take never exceeds bytes.
                        val buf = ByteArray(take.toInt())
                        raf.readFully(buf)
                        String(buf, Charsets.UTF_8)
                    }
                    // Drop the partial first line if we cut into the middle of one
                    // (only happens when the file is bigger than the remaining budget).
                    val text = if (take < sz) raw.substringAfter('\n') else raw
                    out.insert(0, text)
                    // The whole take is charged, including any dropped partial line, so the result
                    // can be shorter than bytes.
                    remaining -= take
                }
                out.toString()
            }.getOrDefault("")
        }
    }

    /**
     * One-line summary of what's currently in the retained diagnostic files:
     * the first timestamp of the oldest rotation and the last timestamp of the
     * newest one. Returns null when no file exists or reading fails.
     */
    fun getLogRange(context: Context): String? {
        synchronized(fileLock) {
            return runCatching {
                val files = getLogFiles(context)
                if (files.isEmpty()) return@runCatching null
                // 24 characters is exactly the timestamp prefix written by flush.
                val first = files.first().bufferedReader(Charsets.UTF_8).use { it.readLine() }?.take(24)
                // Read only a bounded tail of the newest file to find the
                // last timestamp.
                val tailWindow = 4096L
                val tail = RandomAccessFile(files.last(), "r").use { raf ->
                    val len = raf.length()
                    // Files shorter than the window are read whole.
                    val start = (len - tailWindow).coerceAtLeast(0L)
                    raf.seek(start)
                    val buf = ByteArray((len - start).toInt())
                    raf.readFully(buf)
                    buf.toString(Charsets.UTF_8).trim()
                }
                // 24 chars covers the timestamp prefix (yyyy-MM-dd HH:mm:ss.SSS'Z').
                // Pick the last line that looks like it carries a timestamp; some
                // diagnostic entries are multi-line stack traces whose tail is not.
                val last = tail.lines()
                    .asReversed()
                    .firstOrNull { it.length >= 24 && it[0].isDigit() }
                    ?.take(24)
                (first ?: "?") + " .. " + (last ?: "?")
            }.getOrNull()
        }
    }

    private fun getLogFileName(index: Int): String = "diag-$index.log"

    @androidx.annotation.VisibleForTesting
    fun deleteStaleFiles(context: Context) {
        synchronized(fileLock) {
            // Seven days is 604,800,000 ms.
            val cutoffMs = System.currentTimeMillis() - RETENTION_DAYS * 24L * 60L * 60L * 1000L
            // Every file in the directory is checked, not only diag files. A lastModified of 0 is
            // outside the range and is kept.
            getDiagnosticsDir(context).listFiles()?.forEach { file ->
                if (file.lastModified() in 1 until cutoffMs) file.delete()
            }
        }
    }

    /** Non-empty log files, oldest rotation first. */
    fun getLogFiles(context: Context): List<File> {
        // Yields diag-2, diag-1, diag-0, which is oldest first.
        return (MAX_ROTATIONS - 1 downTo 0)
            .map { File(getDiagnosticsDir(context), getLogFileName(it)) }
            .filter { it.isFile && it.length() > 0L }
    }

    /** True unless logging has been switched off through the override. */
    fun isLoggingEnabled(): Boolean = loggingOverride != false

    /** Wipes both the in-memory buffer and all on-disk log files. */
    fun clearLogs(context: Context) {
        // The buffer is cleared first so pending lines cannot be flushed back after the wipe.
        synchronized(bufferLock) { pending.clear() }
        synchronized(fileLock) {
            runCatching {
                getDiagnosticsDir(context).listFiles()?.forEach { it.delete() }
            }
        }
    }
}
