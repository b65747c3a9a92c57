/*
 * Encrypts strings and whole files with one AES-256-GCM key that lives in the Android keystore
 * under a fixed alias and is cached in memory after it is first loaded. A string becomes "enc:"
 * followed by the Base64 IV and ciphertext. A small LRU map from ciphertext to plaintext lets
 * repeated decrypts skip the cipher. A file starts with an "enc2:" header followed by chunks
 * written through EncryptedChunkStream and read back through EncryptedInputStream. On failure the
 * string helpers return their input unchanged, while the file helpers throw.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Holds encryption utilities for credential storage.
 */
internal object SecureStringStore {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "iptv_credential_key"
    private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
    private const val ENCRYPTED_PREFIX = "enc:"
    private const val GCM_TAG_BITS = 128
    /**
     * Caching is limited to 16 entries, and only to plaintexts of up to 8192 chars whose
     * ciphertext strings are up to 16384 chars.
     */
    private const val MAX_CACHE_ITEMS = 16
    private const val MAX_CACHE_CHARS = 8192
    private const val MAX_CACHE_ENCRYPTED_CHARS = MAX_CACHE_CHARS * 2
    private const val STREAM_BUFFER_SIZE = 64 * 1024

    private const val ENC2_MAGIC = "enc2:"
    /**
     * These ASCII bytes are written unencrypted as the first five bytes of each encrypted file.
     */
    private val ENC2_HEADER = ENC2_MAGIC.toByteArray(Charsets.US_ASCII)

    /**
     * Every map access takes this lock. In an access-ordered LinkedHashMap even get reorders
     * entries, so reads need the lock too.
     */
    private val cacheLock = Any()
    /**
     * With access order on, insertion evicts the least recently used entry once a 17th entry is
     * added.
     */
    private val plaintextByEncrypted = object : LinkedHashMap<String, String>(
        MAX_CACHE_ITEMS,
        0.75f,
        true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean {
            return size > MAX_CACHE_ITEMS
        }
    }

    /**
     * The key is volatile so that the unlocked first check in getOrCreateKey sees a fully
     * published key.
     */
    @Volatile
    private var cachedKey: SecretKey? = null

    /**
     * Null or empty input gives "". Input without the prefix is returned as is.
     */
    internal fun decrypt(context: Context, value: String?): String {
        if (value.isNullOrEmpty()) return value.orEmpty()
        if (!value.startsWith(ENCRYPTED_PREFIX)) return value
        // Only values short enough for cachePlaintext to have stored are looked up.
        if (value.length <= MAX_CACHE_ENCRYPTED_CHARS) {
            synchronized(cacheLock) {
                plaintextByEncrypted[value]
            }?.let { return it }
        }
        // The split with limit 2 cuts at the first colon only, so "enc:IV:CT" gives the IV and the
        // ciphertext part.
        val parts = value.removePrefix(ENCRYPTED_PREFIX).split(":", limit = 2)
        if (parts.size != 2) return value
        // Bad Base64, a wrong key or a failed GCM tag check all return the original encrypted
        // string instead of throwing.
        return runCatching {
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            cipher.doFinal(encrypted).toString(Charsets.UTF_8).also { plaintext ->
                cachePlaintext(value, plaintext)
            }
        }.getOrElse { value }
    }

    /**
     * Values that already carry the prefix are left alone, so encrypting twice changes nothing.
     */
    internal fun encrypt(context: Context, value: String?): String {
        if (value.isNullOrEmpty()) return value.orEmpty()
        if (value.startsWith(ENCRYPTED_PREFIX)) return value
        return runCatching {
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            // No IV is passed, so the cipher generates a fresh one, which is then read back from
            // cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            val ivBase64 = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            val encryptedBase64 = Base64.encodeToString(encrypted, Base64.NO_WRAP)
            "$ENCRYPTED_PREFIX$ivBase64:$encryptedBase64".also { encryptedValue ->
                cachePlaintext(encryptedValue, value)
            }
        }.getOrElse { value }
    }

    /**
     * Streams a file produced by [writeEncryptedStream], decrypting it frame by frame.
     */
    internal inline fun <T> readEncryptedStream(
        context: Context,
        file: File,
        reader: (InputStream) -> T
    ): T {
        // The key is fetched before the file is opened, so keystore errors surface before any
        // read.
        val key = getOrCreateKey()
        return file.inputStream().buffered(STREAM_BUFFER_SIZE).use { rawIn ->
            val magic = ByteArray(ENC2_HEADER.size).also { readFully(rawIn, it) }
            if (!magic.contentEquals(ENC2_HEADER)) {
                throw IOException("Unexpected encrypted stream header.")
            }
            EncryptedInputStream(rawIn, key).use { decrypted ->
                val result = reader(decrypted)
                // Consume frames the reader left unread; the stream must end right after the final frame.
                while (!decrypted.finalFrameReached && decrypted.decryptNextFrame()) {
                }
                // A missing final frame, or any byte after it, is treated as corruption. A
                // truncated file therefore throws even if the reader itself succeeded.
                if (!decrypted.finalFrameReached || decrypted.source.read() >= 0) {
                    throw IOException("Corrupt or truncated encrypted stream.")
                }
                result
            }
        }
    }

    /**
     * Encrypts [writer]'s plaintext output to [file] in chunks.
     *
     * The data goes to a temporary file first, which is then renamed over [file] (or copied
     * when the rename fails). Any failure deletes the temporary file and is rethrown.
     */
    internal inline fun writeEncryptedStream(
        context: Context,
        file: File,
        writer: (EncryptedChunkStream) -> Unit
    ) {
        // A keystore failure becomes an IllegalStateException before any file is touched.
        val key = runCatching { getOrCreateKey() }.getOrElse { cause ->
            throw IllegalStateException("Secure storage is unavailable for account EPG settings.", cause)
        }
        val parent = file.parentFile
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }
        // The temp file sits beside the target, so the later rename stays within one directory.
        val tempFile = File(parent, file.name + ".tmp")
        try {
            tempFile.outputStream().buffered(STREAM_BUFFER_SIZE).use { rawOut ->
                rawOut.write(ENC2_HEADER)
                val encryptedOut = EncryptedChunkStream(rawOut, key)
                writer(encryptedOut)
                // If the writer did not finish the stream, it is marked finished and
                // flushChunk(true) writes the closing chunk.
                if (!encryptedOut.finished) {
                    encryptedOut.finished = true
                    encryptedOut.flushChunk(true)
                }
                rawOut.flush()
            }
            // renameTo reports failure by returning false, and then the temp contents are copied
            // over the target instead.
            if (!tempFile.renameTo(file)) {
                tempFile.inputStream().use { input ->
                    file.outputStream().use { output ->
                        input.copyTo(output, STREAM_BUFFER_SIZE)
                    }
                }
                runCatching { tempFile.delete() }
            }
        } catch (cause: Throwable) {
            runCatching { tempFile.delete() }
            throw cause
        }
    }

    /**
     * Returns true only for a regular file of at least five bytes that starts with the header. Any
     * I/O error gives false.
     */
    internal fun hasEncryptedHeader(file: File): Boolean {
        if (!file.isFile || file.length() < ENC2_HEADER.size) return false
        return runCatching {
            val buffer = ByteArray(ENC2_HEADER.size)
            file.inputStream().use { input ->
                var off = 0
                while (off < buffer.size) {
                    val n = input.read(buffer, off, buffer.size - off)
                    if (n <= 0) return@use false
                    off += n
                }
                buffer.contentEquals(ENC2_HEADER)
            }
        }.getOrDefault(false)
    }

    /** Reads a big-endian 32-bit frame header value. */
    internal fun readInt(input: BufferedInputStream): Int {
        val b0 = input.read()
        val b1 = input.read()
        val b2 = input.read()
        val b3 = input.read()
        // Valid bytes are in the range 0 to 255 and EOF is -1, so the OR of the four values is
        // negative exactly when any read hit EOF.
        if ((b0 or b1 or b2 or b3) < 0) {
            throw EOFException("Truncated encrypted frame header.")
        }
        // For example, the bytes 00 00 10 00 give 4096.
        return (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3
    }

    /** Writes a big-endian 32-bit frame header value. */
    internal fun writeInt(output: BufferedOutputStream, value: Int) {
        // The high byte is written first, so 4096 is written as 00 00 10 00.
        output.write((value ushr 24) and 0xff)
        output.write((value ushr 16) and 0xff)
        output.write((value ushr 8) and 0xff)
        output.write(value and 0xff)
    }

    /**
     * Loops because read may return fewer bytes than asked for. This is also used for the file
     * header, which shares the payload EOF message.
     */
    internal fun readFully(input: BufferedInputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) {
                throw EOFException("Truncated encrypted frame payload.")
            }
            offset += read
        }
    }

    /**
     * Double-checked locking on the object means two threads cannot both generate a key for the
     * alias.
     */
    private fun getOrCreateKey(): SecretKey {
        cachedKey?.let { return it }
        synchronized(this) {
            cachedKey?.let { return it }
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // An entry under the alias that is not a SecretKey counts as absent, and a new key is
            // generated.
            val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            if (existing != null) {
                cachedKey = existing
                return existing
            }
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE
            )
            // The block mode and padding must match CIPHER_TRANSFORMATION, or cipher.init rejects
            // the key.
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            keyGenerator.init(spec)
            // The key is stored in the keystore under the alias and reused on later loads.
            return keyGenerator.generateKey().also { cachedKey = it }
        }
    }

    private fun cachePlaintext(encrypted: String, plaintext: String) {
        // Oversized pairs are skipped, using the same limits decrypt checks before looking up the
        // cache.
        if (plaintext.length > MAX_CACHE_CHARS || encrypted.length > MAX_CACHE_ENCRYPTED_CHARS) return
        synchronized(cacheLock) {
            plaintextByEncrypted[encrypted] = plaintext
        }
    }

}
