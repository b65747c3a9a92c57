/*
 * Keeps one named JSON document readable from an app asset or a validated cache file, and
 * refreshes that cache over HTTP. fetch runs attempts one at a time per instance, rate-limits them
 * with a timestamp in shared preferences, sends the stored ETag for conditional requests, caps the
 * body size, validates the text and writes the file atomically. The outcome comes back as a
 * LocalConfigStore value. Preference keys are prefixed with name, so several documents can share
 * one preferences file.
 */
package app.remoteconfig

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.Request

/**
 * A named JSON document with three sources, in ascending priority:
 * 1. **Bundled** asset — ships with the APK.
 * 2. **Cached** file — previous successful server fetch.
 * 3. **Fetched** — offered by [fetch]; callers choose when.
 */
class RemoteDocument(
    val name: String,
    private val assetPath: String,
    private val remotePath: String,
    private val validator: (String) -> Boolean,
) {
    /**
     * Serializes fetch calls on this instance only; separate instances with the same name are not
     * coordinated.
     */
    private val lock = Any()

    fun getFile(context: Context): File =
        File(File(context.filesDir, "remote_config"), "$name.json")

    fun readBundled(context: Context): String? =
        runCatching {
            context.assets.open(assetPath).use { it.readBytes().decodeToString() }
        }
            .onFailure {
                Log.w("RemoteDocumentStore", "bundled $assetPath unreadable", it)
            }
            .getOrNull()

    /**
     * Returns cached text only if it is a regular file that the validator accepts; a validator
     * that throws counts as a rejection.
     */
    fun readCached(context: Context): String? =
        runCatching { getFile(context).takeIf { it.isFile }?.readText() }
            .getOrNull()
            ?.takeIf { text -> runCatching { validator(text) }.getOrDefault(false) }

    fun fetch(context: Context, minIntervalMs: Long): LocalConfigStore =
        synchronized(lock) { fetchLocked(context, minIntervalMs) }

    private fun fetchLocked(context: Context, minIntervalMs: Long): LocalConfigStore {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastAttempt = prefs.getLong("$name.lastAttempt", 0L)
        // A stored 0 (never attempted) or a future timestamp lets the fetch proceed; an attempt 30
        // minutes ago with a one-hour minimum gives SKIPPED.
        if (lastAttempt in 1..now && now - lastAttempt < minIntervalMs) {
            return LocalConfigStore.SKIPPED
        }
        // The attempt is recorded before fetching, so failed fetches are
        // rate-limited as well.
        prefs.edit().putLong("$name.lastAttempt", now).apply()

        val storedEtag = prefs.getString("$name.etag", null)
        return runCatching {
            // The ETag is sent only while the cache file exists, so a missing cache forces a full
            // download instead of a 304 with nothing to reuse.
            val cachedEtag = storedEtag?.takeIf { getFile(context).isFile }
            val request = Request.Builder().apply {
                url("https://edge.streaming.example$remotePath")
                header("Accept", "application/json")
                header("User-Agent", "Player-Android/0.10.33")
                if (cachedEtag != null) header("If-None-Match", cachedEtag)
                get()
            }.build()

            httpClient.value.newCall(request).execute().use { response ->
                if (response.code == 304) return@use LocalConfigStore.NOT_MODIFIED
                if (!response.isSuccessful) return@use LocalConfigStore.FAILED

                val body = response.body ?: return@use LocalConfigStore.FAILED
                // A declared length over the cap fails at once; an unknown length (-1) falls
                // through to the bounded read below.
                if (body.contentLength() > MAX_CONFIG_BYTES) return@use LocalConfigStore.FAILED
                // Reads one byte past the limit so an oversized body is detected.
                val bytes = body.byteStream().use { stream ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    var total = 0
                    while (total < MAX_CONFIG_BYTES + 1) {
                        // Each read is limited so the total never passes cap + 1: with 524,000
                        // bytes already read, at most 289 more are requested.
                        val read = stream.read(buffer, 0, minOf(8192, MAX_CONFIG_BYTES + 1 - total))
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        total += read
                    }
                    out.toByteArray()
                }
                // Having read cap + 1 bytes means the body was oversized.
                if (bytes.size > MAX_CONFIG_BYTES) return@use LocalConfigStore.FAILED
                val text = bytes.decodeToString()
                // Only validated documents are written to disk.
                val acceptable = runCatching { validator(text) }
                    .getOrDefault(false)
                if (!acceptable) {
                    Log.w(
                        "RemoteDocumentStore",
                        "rejected invalid $name document from server",
                    )
                    return@use LocalConfigStore.FAILED
                }
                writeAtomically(getFile(context), text)
                // Stores the new ETag; if the response has none, putString with null removes the
                // old key.
                prefs.edit()
                    .putString("$name.etag", response.header("ETag"))
                    .apply()
                LocalConfigStore.UPDATED
            }
        }.getOrElse { error ->
            // Only the exception type is logged.
            Log.i("RemoteDocumentStore", "fetch $name failed: ${error.javaClass.simpleName}")
            // Any exception while building, executing or reading the request, or writing the file,
            // becomes FAILED; lastAttempt is already saved, so the next try waits out the
            // interval.
            LocalConfigStore.FAILED
        }
    }

    companion object {
        private const val PREFS_NAME = "mitalin_remote_config"
        private const val MAX_CONFIG_BYTES = 524_288

        /**
         * Writes a sibling .tmp file and renames it over the target; if the rename fails it
         * deletes the target and retries, and as a last resort copies tmp and removes it.
         */
        private fun writeAtomically(target: File, text: String) {
            target.parentFile?.mkdirs()
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeText(text, Charsets.UTF_8)
            if (!tmp.renameTo(target)) {
                target.delete()
                if (!tmp.renameTo(target)) {
                    tmp.copyTo(target)
                    tmp.delete()
                }
            }
        }
    }
}
