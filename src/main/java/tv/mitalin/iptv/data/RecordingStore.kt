package tv.mitalin.iptv.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.media.session.UriQueries
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale

class RecordingStore
{
    companion object
    {
        /** Copies a recording into the shared Movies folder; returns the new MediaStore Uri, or null on failure. */
        fun exportToPublicMovies(context: Context, recording: Recording): Uri?
        {
            // MediaStore's relative_path column exists only from API 29, so older devices get null
            // and nothing is copied.
            if (Build.VERSION.SDK_INT < 29) return null
            return runCatching {
                val resolver = context.contentResolver
                // Content URIs carry their real file name in the display name column
                val displayName = if (recording.filePath.startsWith("content://"))
                    UriQueries.queryString(context, Uri.parse(recording.filePath), "_display_name")
                else null
                // The extension comes from the display name when there is one, else the path; for
                // example "Match.M4V" becomes ".mp4", and anything unrecognised is treated as
                // ".ts".
                val lowerName = (displayName ?: recording.filePath).lowercase(Locale.ROOT)
                val (extension, mimeType) = when {
                    lowerName.endsWith(".mp4") || lowerName.endsWith(".m4v") -> ".mp4" to "video/mp4"
                    lowerName.endsWith(".mkv") -> ".mkv" to "video/x-matroska"
                    else -> ".ts" to "video/mp2t"
                }
                // Characters reserved in file names become underscores, so "News: 9/10" turns into
                // "News_ 9_10".
                val safeTitle = Regex("[\\\\/:*?\"<>|]").replace(recording.title, "_").trim()
                // The 80-character cap applies before the extension is added, so the final name
                // can be up to 84 characters.
                var fileName = (if (safeTitle.isBlank()) "lumacast_recording_${recording.id}" else safeTitle).take(80)
                if (!fileName.lowercase(Locale.ROOT).endsWith(extension)) fileName += extension

                val input: InputStream? = if (recording.filePath.startsWith("content://"))
                {
                    resolver.openInputStream(Uri.parse(recording.filePath))
                }
                else
                {
                    val path = if (recording.filePath.startsWith("file://"))
                        Uri.parse(recording.filePath).path ?: recording.filePath.removePrefix("file://")
                    else recording.filePath
                    File(path).takeIf { it.isFile }?.let { FileInputStream(it) }
                }
                // runCatching is inline, so this returns null from exportToPublicMovies before any
                // MediaStore entry exists.
                if (input == null) return null

                val values = ContentValues().apply {
                    put("_display_name", fileName)
                    put("mime_type", mimeType)
                    put("relative_path", "${Environment.DIRECTORY_MOVIES}/Lumacast")
                }
                // The entry is created before any data is written, so every failure after this
                // point must delete it.
                val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                if (uri == null)
                {
                    runCatching { input.close() }
                    return null
                }
                try
                {
                    val output = resolver.openOutputStream(uri, "w")
                    if (output == null)
                    {
                        runCatching { input.close() }
                        runCatching { resolver.delete(uri, null, null) }
                        return null
                    }
                    // use closes both streams even when the copy throws.
                    input.use { source ->
                        output.use { sink ->
                            source.copyTo(sink, 65536)
                            sink.flush()
                        }
                    }
                    uri
                }
                catch (e: Exception)
                {
                    // Drop the partially written entry
                    runCatching { input.close() }
                    runCatching { resolver.delete(uri, null, null) }
                    // The rethrow is caught by runCatching, so the caller still gets null.
                    throw e
                }
            }.getOrNull()
        }
    }
}
