/*
 * Holds one paired TV's identity, host and port, token, base64 pairing key and last-seen time.
 */
package app.remote

data class PairedTvRecord(
    val deviceId: String,
    val name: String,
    val host: String,
    val port: Int,
    val token: String,
    val pairKeyBase64: String,
    val lastSeenMs: Long
)
