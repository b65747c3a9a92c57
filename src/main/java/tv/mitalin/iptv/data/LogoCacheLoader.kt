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
    suspend fun load(): Result<LogoCacheIndexResult> {
        val context = appContext.applicationContext
        val key = hashKey(logoSource.sourceUrl)
        val mutex = sourceCache.getOrPut(key) { Mutex() }
        return mutex.withLock {
            val normalized = logoSource.sourceUrl
            val cacheFile = cacheFileFor(context, normalized)
            val cached = readCacheStamp(cacheFile)
            val parsedRepo = parseRepoUrl(normalized)
            val ttl = if (parsedRepo != null && parsedRepo.ref?.matches(ownerPattern) == true) {
                // Refs matching the pattern are cached for a week, everything else for a day.
                604_800_000L
            } else {
                86_400_000L
            }
            if (!forceRefresh && cached != null && cached.entryCount > 0) {
                val ageMs = System.currentTimeMillis() - cached.fetchedAtMs
                if (ageMs in 0 until ttl) {
                    return@withLock Result.success(
                        LogoCacheIndexResult(
                            cacheFile = cacheFile,
                            entryCount = cached.entryCount,
                            fromCache = true,
                        ),
                    )
                }
            }
            runCatching {
                val resolvedLogos = loadLogos(context, normalized)
                if (resolvedLogos.isEmpty()) {
                    throw IOException("No supported PNG/JPG/WebP/GIF logos found at this URL.")
                }
                writeIndexFile(cacheFile, logoSource.sourceUrl, resolvedLogos)
                LogoCacheIndexResult(
                    cacheFile = cacheFile,
                    entryCount = resolvedLogos.size,
                    fromCache = false,
                )
            }.recoverCatching { error ->
                if (!forceRefresh && cached != null && cached.entryCount > 0 && cacheFile.isFile) {
                    LogoCacheIndexResult(
                        cacheFile = cacheFile,
                        entryCount = cached.entryCount,
                        fromCache = true,
                    )
                } else {
                    throw error
                }
            }
        }
    }
}
