package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

/** Everything the player needs to start one catch-up programme. */
data class CatchupPlayback(
    val channel: Channel,
    val programme: EpgTimelineProgramme,
    val url: String,
    val durationSeconds: Long,
    val userAgent: String,
    /** Offset where playback starts. */
    val initialPositionSeconds: Long,
    val mediaPositionSeconds: Long
)
