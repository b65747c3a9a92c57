/*
 * Supports pairing with a TV by hashing account names, comparing secrets, sealing a 4-digit PIN
 * with AES-GCM under a shared 32-byte key, making random hex tokens and normalizing names and
 * URLs. Token and IV generation share one SecureRandom. The PairingUtils object exposes the same
 * functions under other names.
 */
package app.remote

import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Pairing and TV-key helpers.

internal val pairingRandom = SecureRandom()

internal fun pairingAccountHash(account: String?): String {
    val normalized = account?.trim()?.lowercase(Locale.US).orEmpty()
    if (normalized.isEmpty()) {
        return ""
    }
    return pairingSha256Hex("nuvexa-acct:$normalized")
}

/** Compares two secrets in constant time. */
internal fun pairingSecretsEqual(actual: String?, expected: String): Boolean {
    if (actual == null) {
        return false
    }
    // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first mismatch;
    // inputs of different length are unequal.
    return MessageDigest.isEqual(actual.toByteArray(Charsets.UTF_8), expected.toByteArray(Charsets.UTF_8))
}

/** Decrypts an "iv:ciphertext" PIN envelope whose AAD is the expected nonce; null unless it holds a 4-digit PIN. */
internal fun pairingDecryptPin(envelope: String, expectedNonce: String, keyBase64: String): String? {
    if (expectedNonce.isBlank()) {
        return null
    }
    val parts = envelope.split(':')
    if (parts.size != 2) {
        return null
    }
    val iv = parts[0].decodeBase64()?.toByteArray() ?: return null
    val sealed = parts[1].decodeBase64()?.toByteArray() ?: return null
    val key = keyBase64.decodeBase64()?.toByteArray() ?: return null
    // The IV must be the 12 bytes and the key the 32 bytes that pairingEncryptPin uses.
    if (iv.size != 12 || key.size != 32) {
        return null
    }
    // A wrong key, a different nonce or altered data fails the GCM tag check and, like any other
    // exception here, yields null.
    return runCatching {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(expectedNonce.toByteArray(Charsets.UTF_8))
        val pin = String(cipher.doFinal(sealed), Charsets.UTF_8)
        pin.takeIf { Regex("[0-9]{4}").matches(it) }
    }.getOrNull()
}

/** Encrypts a 4-digit PIN into an "iv:ciphertext" envelope bound to the nonce. */
internal fun pairingEncryptPin(pin: String, nonce: String, keyBase64: String): String? {
    if (!Regex("[0-9]{4}").matches(pin) || nonce.isBlank()) {
        return null
    }
    val key = keyBase64.decodeBase64()?.toByteArray() ?: return null
    if (key.size != 32) {
        return null
    }
    // A fresh random IV on each call, so the same PIN sealed twice gives different envelopes.
    val iv = ByteArray(12)
    pairingRandom.nextBytes(iv)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    cipher.updateAAD(nonce.toByteArray(Charsets.UTF_8))
    val sealed = cipher.doFinal(pin.toByteArray(Charsets.UTF_8))
    // A 4-byte PIN plus the 16-byte tag gives 20 ciphertext bytes, so the envelope is 16 base64
    // characters, a colon, then 28.
    return iv.toByteString().base64() + ":" + sealed.toByteString().base64()
}

internal fun pairingRandomHex(byteCount: Int): String {
    val bytes = ByteArray(byteCount)
    pairingRandom.nextBytes(bytes)
    // Two hex digits per byte, so 16 bytes give 32 characters.
    return bytes.joinToString("", transform = hexFormatter)
}

/** Lowercases and collapses every run of non-alphanumeric characters into one space. */
internal fun pairingNormalizeName(value: String?): String {
    val lowered = (value ?: "").trim().lowercase(Locale.US)
    // "  Living-Room TV! " becomes "living room tv"; non-ASCII letters count as separators too.
    return Regex("[^a-z0-9]+").replace(lowered, " ").trim()
}

internal fun pairingNormalizeUrl(url: String?): String {
    val trimmed = url?.trim().orEmpty()
    if (trimmed.isEmpty()) {
        return ""
    }
    return runCatching {
        val uri = URI(trimmed)
        val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
        val host = uri.host?.lowercase(Locale.US).orEmpty()
        val port = if (uri.port > 0 &&
            !(scheme == "http" && uri.port == 80) &&
            !(scheme == "https" && uri.port == 443)
        ) {
            ":${uri.port}"
        } else {
            ""
        }
        val path = uri.rawPath.orEmpty().trimEnd('/')
        if (scheme.isNotEmpty() && host.isNotEmpty()) {
            "$scheme://$host$port$path"
        } else {
            // Input lacking a scheme or host, or that URI cannot parse, is only stripped of
            // trailing slashes and lowercased: "TV.local/x/" gives "tv.local/x".
            trimmed.trimEnd('/').lowercase(Locale.US)
        }
    }.getOrDefault(trimmed.trimEnd('/').lowercase(Locale.US))
}

internal fun pairingSha256Hex(value: String): String {
    // Always 64 lowercase hex characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return digest.joinToString("", transform = digestHexFormatter)
}

/** The pairing helpers above under the names their callers use. */
object PairingUtils {
    /**
     * The same instance as pairingRandom, not a second generator.
     */
    @JvmField val random: SecureRandom = pairingRandom

    fun accountKey(account: String?): String = pairingAccountHash(account)

    fun constantTimeEquals(actual: String?, expected: String): Boolean = pairingSecretsEqual(actual, expected)

    fun decryptPin(envelope: String, expectedNonce: String, keyBase64: String): String? =
        pairingDecryptPin(envelope, expectedNonce, keyBase64)

    fun encryptPin(pin: String, nonce: String, keyBase64: String): String? = pairingEncryptPin(pin, nonce, keyBase64)

    fun randomToken(byteCount: Int): String = pairingRandomHex(byteCount)

    fun slugify(value: String?): String = pairingNormalizeName(value)

    fun normalizeUrl(url: String?): String = pairingNormalizeUrl(url)

    fun hash(value: String): String = pairingSha256Hex(value)
}
