/*
 * Loads a user-picked backup into memory on the IO dispatcher, then hands the bytes to
 * importBackupDocument on the Default dispatcher. While it reads, it rejects encrypted envelopes
 * and oversized files early. Any exception while opening or reading becomes a logged failure
 * result.
 */
package tv.mitalin.iptv.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** Reads a backup from a file path or content URI and imports its bytes. */
internal suspend fun PlaylistParser.readBackupUri(uri: Uri): ImportResult = withContext(Dispatchers.IO) {
    val bytes: ByteArray? = try {
        // A URI with no scheme is treated as a bare filesystem path. If it has no path part, the
        // whole string is used as the path.
        val input: InputStream? = if (uri.scheme == "file" || uri.scheme.isNullOrBlank()) {
            val path = uri.path ?: uri.toString()
            FileInputStream(File(path))
        } else {
            appContext.contentResolver.openInputStream(uri)
        }
        // use closes the stream on every exit, including the early returns below, which leave the
        // whole withContext block.
        input?.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var totalRead = 0
            var envelopeChecked = false
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                totalRead += read
                // The envelope header is checked once, as soon as the first 37 bytes are in.
                if (!envelopeChecked && totalRead >= 37) {
                    // The chunk that crosses 37 bytes is written before the check, so the check
                    // sees every byte read so far. A stream that ends below 37 bytes is never
                    // checked.
                    output.write(buffer, 0, read); envelopeChecked = true
                    if (ChannelHelper.isEncryptedEnvelope(output.toByteArray())) {
                        return@withContext ImportResult("This .tmb backup was created with TiviMate 5.3 or later, which wraps backups in a new encrypted envelope that third-party apps cannot decrypt. TiviMate 4.x and 5.0\u20135.2 backups import normally. Use a Sparkle TV (.bak) backup, or enter your Xtream/M3U login under Add playlist.")
                    }
                    if (totalRead > 128 * 1024 * 1024) return@withContext ImportResult("Selected backup file exceeds the 128 MB size limit.")
                } else {
                    // The cap is 134,217,728 bytes, and in this branch it is tested before the
                    // chunk is stored.
                    if (totalRead > 128 * 1024 * 1024) return@withContext ImportResult("Selected backup file exceeds the 128 MB size limit.")
                    output.write(buffer, 0, read)
                }
            }
            output.toByteArray()
        }
    } catch (e: Exception) {
        null
    }
    // A null stream from the content resolver and any caught exception both end up here.
    if (bytes == null) {
        ChannelHelper.logImportFailure(
            appContext,
            "BACKUP_IMPORT_ERROR",
            "Failed to open backup URI",
            "URI scheme=${uri.scheme}, lastPathSegment=${uri.lastPathSegment}"
        )
        return@withContext ImportResult("Could not open selected backup file.")
    }
    val name = uri.lastPathSegment ?: "backup"
    withContext(Dispatchers.Default) { importBackupDocument("backup", bytes, name) }
}
