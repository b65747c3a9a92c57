/*
 * Holds the client id a PIN nonce belongs to and its expiry time in milliseconds.
 */
package app.remote

data class ActivePinNonce(
    val clientId: String,
    val expiresAtMs: Long,
)
