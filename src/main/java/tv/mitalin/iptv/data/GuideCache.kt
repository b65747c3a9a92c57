/*
 * Downloads guide feeds into a disk cache keyed by URL and user agent, revalidating with the
 * stored ETag and Last-Modified values. fetch streams a new body into a temporary file and returns
 * a reference whose commit step renames it to a content-hashed name, writes the metadata and trims
 * the directory. entries keeps each key's latest reference in memory.
 */
package tv.mitalin.iptv.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal class GuideCache(internal val cacheDir: File) {
    private val client: OkHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(30, TimeUnit.SECONDS)
        writeTimeout(60, TimeUnit.SECONDS)
        readTimeout(300, TimeUnit.SECONDS)
    }.build()
    /**
     * Maps the hex key to the last reference handed out, which can still point at an uncommitted
     * temporary file until its commit step runs.
     */
    internal val entries = LinkedHashMap<String, CachedFileRef>()
    /**
     * Volatile so another thread sees the call in flight; it is set just before execution and
     * reset in the finally block even when fetch throws.
     */
    @Volatile var currentCall: Call? = null
        private set

    /**
     * trimFeeds(null) deletes old feeds only while the directory is over its size cap, so cached
     * feeds and metadata can remain.
     */
    fun clear() {
        entries.clear()
        cacheDir.listFiles()?.filter { it.extension == "tmp" }?.forEach(File::delete)
        trimFeeds(null)
    }

    @Throws(IOException::class)
    fun fetch(
        url: String,
        userAgent: String,
        checkCancelled: () -> Unit,
        onProgress: (Long) -> Unit
    ): CachedFileRef {
        // The hash covers "url\nagent", so the same URL fetched with another user agent gets its
        // own 64-character hex key.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("$url\n$userAgent".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        entries[key]?.takeIf { it.file.isFile }?.let { return it }

        cacheDir.mkdirs()
        cacheDir.listFiles()?.filter { it.extension == "tmp" }?.forEach(File::delete)
        val metaFile = File(cacheDir, "$key.json")
        val meta = try { JSONObject(metaFile.readText()) } catch (_: Exception) { JSONObject() }
        val cachedFile = File(cacheDir, "$key-${meta.optString("hash")}.feed")
        val request = Request.Builder().url(url)
            .header("User-Agent", userAgent)
            .header("Accept-Encoding", "gzip")
        // Validators are sent only when the feed they describe exists, so a 304 can be served from
        // disk.
        if (cachedFile.isFile) {
            meta.optString("etag").takeIf(String::isNotBlank)?.let { request.header("If-None-Match", it) }
            meta.optString("modified").takeIf(String::isNotBlank)?.let { request.header("If-Modified-Since", it) }
        }
        checkCancelled()
        val call = client.newCall(request.build())
        currentCall = call
        try {
            checkCancelled()
            call.execute().use { response ->
                if (response.code == 304 && cachedFile.isFile) {
                    return CachedFileRef(cachedFile, cachedFile.name) { cachedFile }.also { entries[key] = it }
                }
                if (!response.isSuccessful) throw IOException("Guide server returned HTTP ${response.code}")
                val body = response.body ?: throw IOException("Empty guide response")

                val tmp = File.createTempFile("download-", ".tmp", cacheDir)
                try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    body.byteStream().use { input ->
                        var written = 0L
                        FileOutputStream(tmp).buffered().use { output ->
                            val buf = ByteArray(32 * 1024)
                            while (true) {
                                checkCancelled()
                                val n = input.read(buf)
                                if (n < 0) break
                                written += n
                                // The total is checked before writing, so a body one byte over 128
                                // MB fails without that chunk, and the catch below deletes the
                                // partial file.
                                if (written > 128L * 1024 * 1024) {
                                    throw IOException("Guide download exceeds 128 MB")
                                }
                                output.write(buf, 0, n)
                                digest.update(buf, 0, n)
                                onProgress(written)
                            }
                        }
                    }
                    val contentHash = digest.digest().joinToString("") { "%02x".format(it) }
                    val finalFile = File(cacheDir, "$key-$contentHash.feed")
                    val newMeta = JSONObject()
                        .put("hash", contentHash)
                        .put("etag", response.header("ETag").orEmpty())
                        .put("modified", response.header("Last-Modified").orEmpty())
                    return CachedFileRef(tmp, finalFile.name) {
                        // If neither the rename nor an existing target works, the temporary file
                        // is returned and the metadata stays unchanged.
                        if (!tmp.renameTo(finalFile) && !finalFile.isFile) return@CachedFileRef tmp
                        metaFile.writeText(newMeta.toString())
                        trimFeeds(finalFile)
                        entries[key] = CachedFileRef(finalFile, finalFile.name) { finalFile }
                        finalFile
                    }.also { entries[key] = it }
                } catch (exception: Exception) {
                    tmp.delete()
                    throw exception
                }
            }
        } finally {
            currentCall = null
        }
    }

    /**
     * Every file counts toward the 256 MB cap, but only .feed files are deleted, oldest first,
     * skipping keep. For example, 300 MB in total with a 60 MB oldest feed deletes it, leaving 240
     * MB, and newer feeds stay.
     */
    internal fun trimFeeds(keep: File?) {
        val files = cacheDir.listFiles() ?: return
        var total = files.sumOf { it.length() }
        files.filter { it.extension == "feed" }.sortedBy { it.lastModified() }.forEach { file ->
            val length = file.length()
            if (file != keep && total > 256L * 1024 * 1024 && file.delete()) total -= length
        }
    }
}
