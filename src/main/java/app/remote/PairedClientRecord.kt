/*
 * Holds one paired client's identity, token hash, base64 pairing key and pairing time.
 */
package app.remote

data class PairedClientRecord(
    val clientId: String,
    val clientName: String,
    val tokenHash: String,
    val pairKeyBase64: String,
    val pairedAtMs: Long
)
