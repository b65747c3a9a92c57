/*
 * Holds the rewind length in seconds, the byte budget and the positions that RewindMediaPeriod
 * writes and RewindMediaSource reads. The volatile fields make these writes visible to other
 * threads.
 */
package app.feed

class RewindState(@JvmField val mode: Int, @JvmField val bufferBytes: Int) {

    @Volatile
    @JvmField
    var enabled: Boolean = true

    @Volatile
    @JvmField
    var startTimeUs: Long = 0L

    @Volatile
    @JvmField
    var writeTimeUs: Long = 0L

    @Volatile
    @JvmField
    var lastUpdateUs: Long = 0L

    @Volatile
    @JvmField
    var seekable: Boolean = true

    @JvmField
    var ready: Boolean = false

    @JvmField
    var errorCallback: (() -> Unit)? = null

    fun reset() {
        enabled = false
        lastUpdateUs = 0L
        writeTimeUs = 0L
        startTimeUs = 0L
    }

    /**
     * Example: writeTimeUs at 90 s and startTimeUs at 60 s give 30000 ms; a negative gap returns
     * 0.
     */
    fun getDelayMs(): Long {
        val writeUs = writeTimeUs
        val startUs = startTimeUs
        val delayMs = (writeUs - startUs) / 1000L
        return if (delayMs < 0L) 0L else delayMs
    }

}
