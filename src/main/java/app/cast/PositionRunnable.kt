/*
 * Seeks the active session or broadcasts a position tick to listeners, depending on kind. Kind 0
 * sends a Cast SEEK only when a transport id and a positive media session id both exist, updating
 * local status first. It then also seeks any DLNA controller. Any other kind calls onTick on each
 * listener.
 */
package app.cast

import java.util.Locale

class PositionRunnable(val owner: CastDiscoveryManager, val positionMs: Long, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
        val positionMs = positionMs
        val channel = owner.castController
        if (channel != null) {
            val transportId = channel.transportId
            if (transportId != null) {
                val mediaSessionId = channel.mediaSessionId
                if (mediaSessionId > 0L) {
                    val requestId = channel.requestIds.getAndIncrement()
                    // Uses two decimals in the US locale so the JSON number has a dot: 125,340 ms
                    // becomes 125.34, and negative positions are sent as 0.00.
                    val seconds = String.format(Locale.US, "%.2f", positionMs.coerceAtLeast(0L) / 1000.0)
                    channel.mediaStatus = channel.mediaStatus.copy(positionMs = positionMs)
                    channel.statusListener.invoke(channel.mediaStatus)
                    channel.send(
                        transportId, "urn:x-cast:com.google.cast.media",
                        "{\"type\":\"SEEK\",\"mediaSessionId\":" + mediaSessionId + ",\"currentTime\":" + seconds +
                            ",\"resumeState\":\"PLAYBACK_START\",\"requestId\":" + requestId + "}"
                    )
                }
            }
        }
        // Runs whether or not the Cast branch sent anything, whenever a DLNA controller is set.
        owner.dlnaController?.seek(positionMs)
            }
            else -> {
        val positionMs = positionMs
        owner.listeners.forEach { listener -> listener.onTick(positionMs) }
            }
        }
    }
}
