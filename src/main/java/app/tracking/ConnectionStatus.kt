package app.tracking

/**
 * The shared Trakt link of one profile as the pairing service reports it.
 */
data class ConnectionStatus(
    val connected: Boolean,
    val enabled: Boolean,
    val scrobble: Boolean,
    val history: Boolean,
    val pinRequired: Boolean,
    val pairingAvailable: Boolean,
)
