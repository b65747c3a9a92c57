package tv.mitalin.iptv.data

import java.util.concurrent.ConcurrentHashMap

/** Per-player playback counters for diagnostics, keyed by the player's identity hash (low 16 bits). */
object PlayerStats {
    class Counters {
        @Volatile var reconnects: Int = 0
    }

    val byPlayer = ConcurrentHashMap<Int, Counters>()
}
