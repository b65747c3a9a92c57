package app.remote

data class PairingSession(
    val challengeId: String,
    val pinCode: String,
    /** Epoch-ms at which this session expires. */
    val expiresAtMs: Long,
)
