package app.cast

/** Player state from a Cast receiver. */
data class CastRemoteStatus(
    val isConnected: Boolean = false,
    val playerState: String = "IDLE",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val volumeFraction: Float = 1.0f,
    val isMuted: Boolean = false,
    val title: String = "",
    val isLive: Boolean = false,
)
