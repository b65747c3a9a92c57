/*
 * Mirrors a logo's entry from the application image loader's disk cache into a destination
 * DiskCache, and reports whether the destination holds it afterwards. An entry already in the
 * destination is left alone. Otherwise the metadata and data files are copied through an editor
 * and committed.
 */
package app.dispatch2

import coil.disk.DiskCache
import coil.intercept.Interceptor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import tv.mitalin.iptv.IptvApplication

class CacheCopyCoroutine(
    private val chain: Interceptor.Chain,
    private val cacheKey: String,
    private val application: IptvApplication,
    private val destination: DiskCache,
) {
    fun copyCachedLogo(): Boolean {
        // The request's own disk cache key wins; the key passed in is only the fallback.
        val diskCacheKey = chain.request.diskCacheKey ?: cacheKey
        val diskCache = application.imageLoader.value.diskCache
        try {
            val existing = destination.openSnapshot(diskCacheKey)
            if (existing != null) {
                existing.close()
            } else if (diskCache != null) {
                copyFromSource(diskCacheKey, diskCache)
            }
        } catch (e: IOException) {
            // A failed copy only leaves the logo uncached in the destination.
        }
        // This is checked again after the attempt, so a swallowed IOException, a missing source
        // entry or no editor yields false.
        val closeable = destination.openSnapshot(diskCacheKey)
        closeable?.close()
        return closeable != null
    }

    private fun copyFromSource(key: String, source: DiskCache) {
        val snapshot = source.openSnapshot(key) ?: return
        snapshot.use {
            val editor = destination.openEditor(key) ?: return
            try {
                copyFile(snapshot.metadata.toFile(), editor.metadata.toFile())
                copyFile(snapshot.data.toFile(), editor.data.toFile())
                editor.commit()
            } catch (e: Exception) {
                // Aborting discards the half-written entry; an IOException is then swallowed by
                // copyCachedLogo.
                editor.abort()
                throw e
            }
        }
    }

    private fun copyFile(from: File, to: File) {
        FileInputStream(from).use { input ->
            FileOutputStream(to).use { output ->
                input.copyTo(output, 8192)
            }
        }
    }
}
