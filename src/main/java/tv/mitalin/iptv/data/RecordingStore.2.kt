package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Stores recordings, scheduled recordings and series recordings as Gson JSON lists in the private
 * "recordings" preferences file.
 */
class RecordingStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("recordings", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * The locks live in the companion object, so all instances in a process share them. This
     * serialises their read-modify-write updates.
     */
    companion object {
        @JvmField
        val recordingLock = Any()
        @JvmField
        val scheduleLock = Any()
    }

    /**
     * Missing or unparseable JSON yields an empty list instead of an exception.
     */
    fun getRecordings(): List<Recording> {
        val json = prefs.getString("recording_list", "[]") ?: "[]"
        return try {
            val type = object : TypeToken<List<Recording>>() {}.type
            gson.fromJson<List<Recording>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * With commit true, the write happens synchronously and throws if it fails. Otherwise it is
     * applied asynchronously.
     */
    fun saveRecording(recording: Recording, commit: Boolean) {
        synchronized(recordingLock) {
            // Replaces an entry with the same id or, when set, the same content id.
            val list = getRecordings().filterNotTo(ArrayList()) { existing ->
                existing.id == recording.id || (
                    !recording.contentId.isNullOrBlank() &&
                        existing.contentId == recording.contentId
                    )
            }
            // The newest recording is always placed first.
            list.add(0, recording)
            saveRecordings(list, commit = commit)
        }
    }

    /**
     * A null or blank content id never matches, even against entries stored with one.
     */
    fun findRecordingByContentId(contentId: String?): Recording? {
        if (contentId.isNullOrBlank()) return null
        return getRecordings().firstOrNull { it.contentId == contentId }
    }

    /**
     * File deletion errors are swallowed. The entry is removed from the list whether or not the
     * file was deleted.
     */
    fun deleteRecording(context: Context, id: Long) {
        val rec = getRecordings().find { it.id == id }
        rec?.let {
            runCatching {
                if (it.filePath.startsWith("content://")) {
                    val uri = Uri.parse(it.filePath)
                    val deleted = try {
                        DocumentsContract.deleteDocument(context.contentResolver, uri)
                    } catch (e: Exception) {
                        false
                    }
                    // Falls back to ContentResolver.delete when DocumentsContract throws or
                    // reports no deletion.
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
     * Defaults to 5 minutes. Stored values are clamped to 0..60.
     */
    fun getPostRollMinutes(): Int = prefs.getInt("recording_post_roll_minutes", 5).coerceIn(0, 60)

    fun removeRecording(id: Long) {
        synchronized(recordingLock) {
            val list = getRecordings().filterNotTo(ArrayList()) { it.id == id }
            saveRecordings(list)
        }
    }

    private fun saveRecordings(list: List<Recording>, commit: Boolean = false) {
        val editor = prefs.edit().putString("recording_list", gson.toJson(list))
        if (commit) {
            if (!editor.commit()) throw IllegalStateException("Could not persist recording location")
        } else {
            editor.apply()
        }
    }

    fun getScheduled(): List<ScheduledRecording> {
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

    fun removeScheduled(id: Long) {
        synchronized(scheduleLock) {
            val snapshot = getScheduled()
            // Nothing is written when the id is not scheduled.
            if (snapshot.isEmpty() || snapshot.none { it.id == id }) return
            prefs.edit()
                .putString("scheduled_recordings", gson.toJson(snapshot.filterNot { it.id == id }))
                .apply()
        }
    }

    fun findScheduledFor(streamId: Int, playlistId: Long): ArrayList<ScheduledRecording> =
        getScheduled().filterTo(ArrayList()) { it.playlistId == playlistId && it.streamId == streamId }
}
