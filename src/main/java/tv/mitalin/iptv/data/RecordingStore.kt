/*
 * Keeps completed, scheduled and series recordings as Gson JSON arrays in the private "recordings"
 * SharedPreferences file, one key per list. Every write reloads the whole list, filters out the
 * entry being replaced or removed, and writes the full JSON back. The two companion locks are
 * static, so all instances in a process serialise these read-modify-write steps, while plain reads
 * take no lock. The companion also copies a finished recording into the shared Movies collection
 * through MediaStore.
 */
package tv.mitalin.iptv.data

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale

class RecordingStore(context: Context) {
    /**
     * This one file also holds the post-roll setting, so all four keys share the same preferences.
     */
    val prefs: SharedPreferences =
        context.getSharedPreferences("recordings", Context.MODE_PRIVATE)
    internal val gson = Gson()

    /**
     * Locks live in the companion so that separate RecordingStore instances still exclude each
     * other; recordingLock guards "recording_list", and scheduleLock guards both scheduled and
     * series lists.
     */
    companion object {
        @JvmField
        val recordingLock = Any()
        @JvmField
        val scheduleLock = Any()

        /** Copies a recording into the shared Movies folder; returns the new MediaStore Uri, or null on failure. */
        fun exportToPublicMovies(context: Context, recording: Recording): Uri?
        {
            // The relative_path column used below needs API 29, so older devices get null without
            // any file being opened.
            if (Build.VERSION.SDK_INT < 29) return null
            // Any exception, including those rethrown after cleanup below, ends as null through
            // getOrNull; the inline lambda's return null exits the function directly.
            return runCatching {
                val resolver = context.contentResolver
                // Content URIs carry their real file name in the display name column
                val displayName = if (recording.filePath.startsWith("content://"))
                    // If the query yields no cursor or no row, the name falls back to the stored
                    // path.
                    resolver.query(Uri.parse(recording.filePath), arrayOf("_display_name"), null, null, null)
                        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                else null
                val lowerName = (displayName ?: recording.filePath).lowercase(Locale.ROOT)
                // Example: "Final.M4V" gives ".mp4" and video/mp4; a name with no known extension
                // gives ".ts" and video/mp2t.
                val (extension, mimeType) = when {
                    lowerName.endsWith(".mp4") || lowerName.endsWith(".m4v") -> ".mp4" to "video/mp4"
                    lowerName.endsWith(".mkv") -> ".mkv" to "video/x-matroska"
                    else -> ".ts" to "video/mp2t"
                }
                // Characters not allowed in file names become underscores, e.g. "News: 9/10"
                // becomes "News_ 9_10".
                val safeTitle = Regex("[\\\\/:*?\"<>|]").replace(recording.title, "_").trim()
                // The 80-character cut happens before the extension is added, so the final name
                // can be up to 80 characters plus the extension.
                var fileName = (if (safeTitle.isBlank()) "lumacast_recording_${recording.id}" else safeTitle).take(80)
                if (!fileName.lowercase(Locale.ROOT).endsWith(extension)) fileName += extension

                // The source is opened before any MediaStore row exists, so a missing source
                // leaves nothing behind.
                val input: InputStream? = if (recording.filePath.startsWith("content://"))
                {
                    resolver.openInputStream(Uri.parse(recording.filePath))
                }
                else
                {
                    val path = if (recording.filePath.startsWith("file://"))
                        Uri.parse(recording.filePath).path ?: recording.filePath.removePrefix("file://")
                    else recording.filePath
                    // A missing path or a directory yields null instead of throwing.
                    File(path).takeIf { it.isFile }?.let { FileInputStream(it) }
                }
                if (input == null) return null

                // The entry goes to Movies/Lumacast with the display name and MIME type chosen
                // above.
                val values = ContentValues().apply {
                    put("_display_name", fileName)
                    put("mime_type", mimeType)
                    put("relative_path", "${Environment.DIRECTORY_MOVIES}/Lumacast")
                }
                // If insert throws, the already opened input is closed before the exception
                // reaches runCatching.
                val uri = try
                {
                    resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                }
                catch (e: Exception)
                {
                    runCatching { input.close() }
                    throw e
                }
                if (uri == null)
                {
                    runCatching { input.close() }
                    return null
                }
                try
                {
                    val output = resolver.openOutputStream(uri, "w")
                    // A row that cannot be opened for writing is deleted so no empty entry stays
                    // in the collection.
                    if (output == null)
                    {
                        runCatching { input.close() }
                        runCatching { resolver.delete(uri, null, null) }
                        return null
                    }
                    // use closes both streams even when the copy throws; the copy uses a 64 KiB
                    // buffer.
                    input.use { source ->
                        output.use { sink ->
                            source.copyTo(sink, 65536)
                            sink.flush()
                        }
                    }
                    // The Uri is the value of the try block and so the result of the function.
                    uri
                }
                catch (e: Exception)
                {
                    // Drop the partially written entry
                    runCatching { input.close() }
                    runCatching { resolver.delete(uri, null, null) }
                    throw e
                }
            }.getOrNull()
        }
    }

    /**
     * A missing key reads as "[]"; malformed JSON or a null parse gives an empty list, so the next
     * save writes a list built from empty and replaces the unreadable value.
     */
    fun loadRecordings(): List<Recording> {
        val json = prefs.getString("recording_list", "[]") ?: "[]"
        return try {
            val type = object : TypeToken<List<Recording>>() {}.type
            gson.fromJson<List<Recording>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * With commit true the write is synchronous and throws when it fails; otherwise it is queued
     * with apply.
     */
    fun saveRecording(recording: Recording, commit: Boolean) {
        synchronized(recordingLock) {
            // Replaces an entry with the same id or, when set, the same content id.
            val list = loadRecordings().filterNotTo(ArrayList()) { existing ->
                existing.id == recording.id || (
                    !recording.contentId.isNullOrBlank() &&
                        existing.contentId == recording.contentId
                    )
            }
            // Newest entries go first. Example: saved ids [3 with content "a", 5], saving id 7
            // with content "a" gives [7, 5].
            list.add(0, recording)
            saveRecordings(list, commit = commit)
        }
    }

    /**
     * Blank ids return null so entries without a content id are never matched.
     */
    fun findRecordingByContentId(contentId: String?): Recording? {
        if (contentId.isNullOrBlank()) return null
        return loadRecordings().firstOrNull { it.contentId == contentId }
    }

    /**
     * Failures while deleting the media are swallowed, and the list entry is removed whether or
     * not the file went away.
     */
    fun deleteRecording(context: Context, id: Long) {
        val rec = loadRecordings().find { it.id == id }
        rec?.let {
            runCatching {
                if (it.filePath.startsWith("content://")) {
                    val uri = Uri.parse(it.filePath)
                    // A document Uri is deleted through DocumentsContract first; if that throws or
                    // reports false, a plain resolver delete is tried.
                    val deleted = try {
                        DocumentsContract.deleteDocument(context.contentResolver, uri)
                    } catch (e: Exception) {
                        false
                    }
                    if (!deleted) {
                        context.contentResolver.delete(uri, null, null)
                    }
                } else {
                    File(it.filePath).delete()
                }
            }
        }
        removeRecording(id)
    }

    /**
     * Stored values are clamped, so 90 reads as 60 and -3 as 0; the default is 5.
     */
    fun getPostRollMinutes(): Int = prefs.getInt("recording_post_roll_minutes", 5).coerceIn(0, 60)

    /**
     * An unknown id still rewrites the unchanged list, asynchronously through apply.
     */
    fun removeRecording(id: Long) {
        synchronized(recordingLock) {
            val list = loadRecordings().filterNotTo(ArrayList()) { it.id == id }
            saveRecordings(list)
        }
    }

    /**
     * commit blocks until written and returns success, while apply writes in the background and
     * reports no failure.
     */
    private fun saveRecordings(list: List<Recording>, commit: Boolean = false) {
        val editor = prefs.edit().putString("recording_list", gson.toJson(list))
        if (commit) {
            if (!editor.commit()) throw IllegalStateException("Could not persist recording location")
        } else {
            editor.apply()
        }
    }

    /**
     * Same fallback rules as loadRecordings: a missing or unreadable value gives an empty list.
     */
    fun loadScheduled(): List<ScheduledRecording> {
        val json = prefs.getString("scheduled_recordings", "[]") ?: "[]"
        return try {
            val type = object : TypeToken<List<ScheduledRecording>>() {}.type
            gson.fromJson<List<ScheduledRecording>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getSeriesRecordings(): List<SeriesRecording> {
        val json = prefs.getString("series_recordings", "[]")
        return try {
            val type = object : TypeToken<List<SeriesRecording>>() {}.type
            gson.fromJson<List<SeriesRecording>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Adds [recording] to the schedule, replacing an entry with the same id. */
    fun addScheduled(recording: ScheduledRecording) {
        synchronized(scheduleLock) {
            // The replacing entry is appended at the end, unlike completed recordings, which go
            // first.
            val list = loadScheduled().filterNot { it.id == recording.id } + recording
            prefs.edit().putString("scheduled_recordings", gson.toJson(list)).apply()
        }
    }

    /** Adds [recording] to the series recordings, replacing an entry with the same id. */
    fun addSeriesRecording(recording: SeriesRecording) {
        synchronized(scheduleLock) {
            val list = getSeriesRecordings().filterNot { it.id == recording.id } + recording
            prefs.edit().putString("series_recordings", gson.toJson(list)).apply()
        }
    }

    fun removeScheduled(id: Long) {
        synchronized(scheduleLock) {
            val snapshot = loadScheduled()
            // Returns without writing when the id is absent, so no needless rewrite is queued.
            if (snapshot.isEmpty() || snapshot.none { it.id == id }) return
            prefs.edit()
                .putString("scheduled_recordings", gson.toJson(snapshot.filterNot { it.id == id }))
                .apply()
        }
    }

    /**
     * Reads without the lock; an entry matches only when both stream id and playlist id are equal.
     */
    fun findScheduledFor(streamId: Int, playlistId: Long): ArrayList<ScheduledRecording> =
        loadScheduled().filterTo(ArrayList()) { it.playlistId == playlistId && it.streamId == streamId }
}
