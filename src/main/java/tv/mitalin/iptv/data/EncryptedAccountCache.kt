/*
 * Stores JSON values in per-entry AES-GCM files, named by a SHA-256 hash of scope, reference and
 * revision. The AES-256 key is wrapped with AccountTokenCipher and kept in shared preferences. It
 * is also held process-wide in ChannelHelper.cachedKey, so every instance shares one key.
 * openEntry hands an EncryptedCacheWriter this cache and the hashed name. readCached expects each
 * file to hold a 12-byte nonce followed by ciphertext of the JSON array [hashedKey, value].
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class EncryptedAccountCache(
    context: Context
) {
    /**
     * Initialised before cacheDir, so loadOrCreateKey cannot use that property yet.
     */
    val cacheKey = loadOrCreateKey(context)
    /**
     * 64 MiB, that is 67,108,864 bytes; a file larger than this is deleted after a read.
     */
    val maxBytes = 64L * 1024L * 1024L
    val cacheDir = File(context.cacheDir, "account_fields_v1").also { directory ->
        check(directory.isDirectory || directory.mkdirs())
    }

    private fun loadOrCreateKey(context: Context): SecretKey =
        ChannelHelper.cachedKey ?: synchronized(ChannelHelper) {
            ChannelHelper.cachedKey ?: run {
            val preferences = context.getSharedPreferences("account_field_cache_key", android.content.Context.MODE_PRIVATE)
            val existing = preferences.getString("wrapped", null)
            val restored = existing?.let {
                runCatching {
                    val wrapped = AccountTokenCipher.decrypt(it)
                    val bytes = android.util.Base64.decode(wrapped, android.util.Base64.DEFAULT)
                    // Anything other than a 32-byte key fails here and takes the same path as an
                    // unreadable stored key.
                    require(bytes.size == 32)
                    SecretKeySpec(bytes, "AES")
                }.getOrElse {
                    // The stored key is unreadable, so files encrypted with it are dropped
                    check(preferences.edit().remove("wrapped").commit())
                    // Builds the directory path directly because the cacheDir property is not yet
                    // initialised while the key loads.
                    File(context.cacheDir, "account_fields_v1").listFiles()?.forEach { file ->
                        if (file.extension == "gcm") file.delete()
                    }
                    // A null result makes the code below generate and store a fresh key.
                    null
                }
            }
            restored ?: KeyGenerator.getInstance("AES").run {
                init(256)
                generateKey().also { key ->
                    val wrapped = AccountTokenCipher.encrypt(
                        android.util.Base64.encodeToString(key.encoded, android.util.Base64.NO_WRAP)
                    )
                    // commit writes synchronously; if it fails, the exception stops the new key
                    // from being cached or used.
                    check(preferences.edit().putString("wrapped", wrapped).commit()) {
                        "Could not secure the settings cache."
                    }
                }
            }
            }.also { ChannelHelper.cachedKey = it }
        }

    fun openEntry(scope: String, reference: String, revision: String): EncryptedCacheWriter {
        return EncryptedCacheWriter(this, hashKey(scope, reference, revision))
    }

    fun readCached(scope: String, reference: String, revision: String): JsonElement? {
        synchronized(LOCK) {
            val key = hashKey(scope, reference, revision)
        // The file check and read run under the shared LOCK.
        val file = File(cacheDir, "$key.gcm")
        if (!file.isFile) return null
        return runCatching {
            file.inputStream().buffered().use { fileInput ->
            val nonce = ByteArray(12)
            var nonceOffset = 0
            // A read may return fewer bytes than asked for, so it loops; end of stream (-1) in a
            // truncated file fails the check.
            while (nonceOffset < nonce.size) {
                val read = fileInput.read(nonce, nonceOffset, nonce.size - nonceOffset)
                check(read > 0)
                nonceOffset += read
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, cacheKey, GCMParameterSpec(128, nonce))
            JsonReader(CipherInputStream(fileInput, cipher).reader(Charsets.UTF_8)).use { reader ->
                reader.beginArray()
                // The first element must equal the hashed key, so a file whose contents do not
                // match its name is rejected.
                check(reader.nextString() == key)
                val parsed = JsonParser.parseReader(reader)
                reader.endArray()
                // Reading to the end of the document lets the cipher finish the stream, so a
                // failed tag check surfaces as an exception here.
                check(reader.peek() == com.google.gson.stream.JsonToken.END_DOCUMENT)
                // The value is still returned when the oversized file is deleted; otherwise the
                // file's modification time is refreshed.
                if (file.length() > maxBytes) file.delete() else file.setLastModified(System.currentTimeMillis())
                parsed
            }
            }
        }.getOrElse {
            // Any failure, whether in decryption, parsing or the key check, removes the file and
            // reports a miss.
            file.delete()
            null
            }
        }
    }

    companion object {
        val LOCK = Any()
        fun hashKey(scope: String, reference: String, revision: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(
                Gson().toJson(listOf(scope, reference, revision)).toByteArray(Charsets.UTF_8)
            )
            return buildString(digest.size * 2) {
                val hex = "0123456789abcdef"
                digest.forEach { byte ->
                    val value = byte.toInt() and 0xff
                    // High nibble first: a byte of -1 becomes 255 and prints "ff", giving 64
                    // lowercase hex characters.
                    append(hex[value ushr 4]); append(hex[value and 0x0f])
                }
            }
        }
    }
}
