/*
 * Carries the key-derivation and cipher settings together with Base64 salt, IV and ciphertext.
 */
package tv.mitalin.iptv.data

data class EncryptedSecretsEnvelope(
    val kdf: String,
    val cipher: String,
    val iterations: Int,
    val saltBase64: String,
    val ivBase64: String,
    val ciphertextBase64: String,
)
