/*
 * Loads a sports feed through a disk cache. A cached hit within the TTL returns immediately.
 * Otherwise the fetch runs, and a successful result is remembered in memory and saved as JSON to
 * target under the gate lock, after which old cache files are pruned. Any failure other than
 * cancellation is recorded for one minute and answered with a saved copy up to one day old, or
 * rethrown when there is none.
 */
package tv.mitalin.iptv.data.sports

import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun CachedSportsProvider.fetchWithCache(
    target: File,
    effectiveTtl: Long,
    type: Type,
    key: String,
    fetch: suspend () -> List<*>
): List<*> {
            cachedHit(target, effectiveTtl, type)?.let { return it }
            val startedAt = SystemClock.elapsedRealtime()
            return try {
                trace(key, "fetch started")
                val result = fetch()
                // An empty events feed counts as a failure while a saved cricket match is still live today.
                if (result.isEmpty() && key.startsWith("events:")) {
                    // Earlier rows come from memory within one day, then from the saved file, else
                    // nothing.
                    val previous = remembered(key, 86_400_000L) ?: staleRead(target, type) ?: emptyList<SportsEvent>()
                    val today = SportsText.localDay(System.currentTimeMillis() / 1_000L, TimeZone.getTimeZone("UTC"))
                    // Example: a live cricket match dated yesterday that ends tomorrow makes this
                    // true, so the empty result is handled by recoverFromFailure, which keeps the
                    // saved rows.
                    val ongoing = previous.filterIsInstance<SportsEvent>().any {
                        it.sport.equals("Cricket", true) && it.status == SportsStatus.LIVE && it.date <= today && SportsText.endDay(it, TimeZone.getTimeZone("UTC")) >= today
                    }
                    if (ongoing) throw IOException("Ongoing cricket coverage could not be refreshed.")
                }
                // Success clears any failure recorded for this key.
                failures.remove(key)
                trace(key, "fetch finished (${result.size} rows, ${SystemClock.elapsedRealtime() - startedAt} ms)")
                remember(key, System.currentTimeMillis(), result)
                // Results over 3,000 rows are remembered but never written to disk.
                if (result.size > 3_000) return result
                gate.withLock {
                    var temporary: File? = null
                    try {
                        directory.mkdirs()
                        // Writing to a temp file in the same directory and renaming it means
                        // target is only ever replaced by a complete file. Files over 4,194,304
                        // bytes are dropped, leaving the older target in place.
                        temporary = File.createTempFile("feed-", ".tmp", directory)
                        temporary.bufferedWriter().use { writer -> gson.toJson(result, type, writer) }
                        if (temporary.length() <= 4_194_304L) {
                            // If the rename fails, target is deleted and the rename is tried once
                            // more.
                            if (!temporary.renameTo(target)) {
                                target.delete()
                                temporary.renameTo(target)
                            }
                        } else temporary.delete()
                        // Prune the oldest cache files until both the size and count limits hold.
                        val files = directory.listFiles().orEmpty().filter { file -> file.extension == "json" }.sortedBy(File::lastModified)
                        var files_total = files.sumOf(File::length)
                        var file_count = files.size
                        for (file in files) {
                            // Oldest files go first. For example, 97 small files lose only the
                            // oldest one.
                            if (files_total <= 16_777_216L && file_count <= 96) break
                            files_total -= file.length()
                            file_count -= 1
                            file.delete()
                        }
                    } catch (ex: CancellationException) {
                        throw ex
                    } catch (ex: Exception) {
                        // A write error is only traced; the fetched result is still returned.
                        trace(key, "cache write failed (${ex.message})")
                    } finally {
                        // Removes a temp file that was never renamed.
                        temporary?.takeIf(File::exists)?.delete()
                    }
                }
                result
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                recoverFromFailure(target, key, type, ex)
            }
        }

private suspend fun CachedSportsProvider.recoverFromFailure(
    target: File,
    key: String,
    type: Type,
    ex: Exception
): List<*> {
            // The recorded failure expires 60,000 ms from now.
            failures[key] = CachedSportsProvider.FailedRequest(System.currentTimeMillis() + 60_000, ex)
            val stale = staleRead(target, type) ?: throw ex
            trace(key, "fetch failed; retaining ${stale.size} saved rows")
            // Stale rows are remembered with the file's modification time, not the current time.
            remember(key, target.lastModified(), stale)
            return stale
        }
