package app.cast

/** Receives cast discovery results and session state from CastDiscoveryManager, on the main thread. */
interface CastListener {
    /** The receivers and renderers found so far. */
    fun onItems(items: List<CastDevice>)

    /** The state the device reports for the current session. */
    fun onStatus(device: CastDevice, status: CastRemoteStatus)

    /** The session ended; [positionMs] is where playback stood. */
    fun onTick(positionMs: Long)

    /** A session started playing [request] on [device]. */
    fun onUpdate(device: CastDevice, request: CastMediaRequest)
}
