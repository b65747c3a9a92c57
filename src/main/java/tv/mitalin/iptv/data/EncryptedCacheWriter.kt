/*
 * Streams text into an AES-GCM encrypted temp file and, on commit, renames it to the entry's .gcm
 * name and trims the cache directory to its byte limit. The constructor writes the IV and the
 * opening of the entry, write appends text, and commit closes and publishes it. close discards an
 * uncommitted entry, and write or commit after close or commit fails its check.
 */
package tv.mitalin.iptv.data

import java.io.File
import java.io.OutputStreamWriter
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream

/** Writes an encrypted cache entry through a temp file and commits it under its name. */
internal class EncryptedCacheWriter(
    private val cache: EncryptedAccountCache,
    private val name: String,
) : AutoCloseable {
    private val tempFile = File(cache.cacheDir, UUID.randomUUID().toString() + ".tmp")
    private val writer: OutputStreamWriter
    private var closed = false

    init {
        val fileStream = tempFile.outputStream().buffered()
        val cipher = try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, cache.cacheKey)
            }
        } catch (e: Exception) {
            runCatching { fileStream.close() }
            tempFile.delete()
            throw e
        }
        // The IV is stored in plain ahead of the ciphertext
        fileStream.write(cipher.iv)
        writer = CipherOutputStream(fileStream, cipher).writer(Charsets.UTF_8)
        // The plaintext takes the form ["name",<written text>], and commit adds the closing
        // bracket.
        writer.write("[\"$name\",")
    }

    fun write(text: String) {
        check(!closed)
        writer.write(text)
    }

    override fun close() {
        if (!closed) {
            runCatching { writer.close() }
            closed = true
        }
        // This also runs after commit, when the temp file has already been renamed or deleted.
        tempFile.delete()
    }

    fun commit() {
        check(!closed)
        writer.write("]")
        writer.close()
        closed = true

        synchronized(EncryptedAccountCache.LOCK) {
            val finalFile = File(cache.cacheDir, "$name.gcm")
            // An existing entry with the same name is kept, and the new data is discarded.
            if (finalFile.exists()) {
                tempFile.delete()
            } else if (!tempFile.renameTo(finalFile)) {
                throw IllegalStateException("Could not commit settings cache.")
            }

            // Evict the oldest entries until the cache fits its size limit
            val files = cache.cacheDir.listFiles()?.filter { it.name.endsWith(".gcm") }
                ?.sortedBy { it.lastModified() } ?: emptyList()
            var total = files.sumOf { it.length() }
            for (file in files) {
                if (total <= cache.maxBytes) break
                // The entry just committed is never evicted, so the total can stay above the
                // limit. With a limit of 100 and files of 40, 50 and 30 bytes, oldest first,
                // deleting the 40-byte file drops the total to 80 and the loop stops.
                if (file == finalFile) continue
                val size = file.length()
                if (file.delete()) total -= size
            }
        }
    }
}
