/*
 * Counts active decoders per name so a caller can refuse one past a limit; acquire and release
 * should be paired.
 */
package tv.mitalin.iptv.ui.multiview

class MultiviewDecoderLimiter {
    private val counts = mutableMapOf<String, Int>()

    @Synchronized
    fun acquire(name: String, limit: Int): Boolean {
        // A limit of zero or less, or above 9, becomes 9.
        val maximum = limit.takeIf { it > 0 }?.coerceAtMost(9) ?: 9
        val current = counts[name] ?: 0
        if (current >= maximum) return false
        counts[name] = current + 1
        return true
    }

    @Synchronized
    fun release(name: String) {
        val next = (counts[name] ?: 0) - 1
        if (next <= 0) counts.remove(name)
        else counts[name] = next
    }

    @Synchronized
    fun count(name: String): Int = counts[name] ?: 0
}
