/*
 * Builds or reuses a local index of logos for one external logo source, running the work under a
 * Mutex looked up by the hash of the source URL. Inside the lock it reads the cache file's stamp
 * and returns that index while it is younger than the TTL. Otherwise it loads the logos and
 * rewrites the index, and it falls back to the old index when loading fails.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException

class LogoCacheLoader(
    private val appContext: Context,
    private val logoSource: ExternalLogoSource,
    private val forceRefresh: Boolean,
) {
    suspend fun load(): Result<IndexResult> {
        val context = appContext.applicationContext
        val key = LogoSourceLoader.hashKey(logoSource.url)
        // Loads that get the same Mutex from LogoSourceLoader.sourceCache run one at a time, so
        // they do not read and write the cache file at once.
        val mutex = LogoSourceLoader.sourceCache.getOrPut(key) { Mutex() }
        return mutex.withLock {
            val normalized = logoSource.url
            val cacheFile = LogoSourceLoader.cacheFileFor(context, normalized)
            val cached = LogoSourceLoader.readCacheStamp(cacheFile)
            val parsedRepo = LogoSourceLoader.parseRepoUrl(normalized)
            val ttl = if (parsedRepo != null && parsedRepo.ref?.matches(LogoSourceLoader.ownerPattern) == true) {
                // Refs matching the pattern are cached for a week, everything else for a day.
                604_800_000L
            } else {
                86_400_000L
            }
            // A cached index with zero entries is never served, and forceRefresh skips this
            // shortcut. A negative age, from a clock set back, fails the range check and leads to
            // a reload.
            if (!forceRefresh && cached != null && cached.entryCount > 0) {
                val ageMs = System.currentTimeMillis() - cached.fetchedAtMs
                if (ageMs in 0 until ttl) {
                    return@withLock Result.success(
                        IndexResult(cacheFile, cached.entryCount, true),
                    )
                }
            }
            runCatching {
                val resolvedLogos = LogoSourceLoader.loadLogos(context, normalized)
                // An empty result is turned into a failure, so it goes to the fallback below
                // instead of overwriting the index with nothing.
                if (resolvedLogos.isEmpty()) {
                    throw IOException("No supported PNG/JPG/WebP/GIF logos found at this URL.")
                }
                LogoSourceLoader.writeIndexFile(cacheFile, logoSource.url, resolvedLogos)
                IndexResult(cacheFile, resolvedLogos.size, false)
            }.recoverCatching { error ->
                if (!forceRefresh && cached != null && cached.entryCount > 0 && cacheFile.isFile) {
                    IndexResult(cacheFile, cached.entryCount, true)
                } else {
                    throw error
                }
            }
        }
    }

    companion object {
        /** A logo address as indexed: trimmed, with spaces escaped. */
        fun normalizeLogoUrl(url: String): String = url.trim().replace(" ", "%20")
    }
}
