package app.epg2

import tv.mitalin.iptv.data.db.EpgTimelineProgramme

/**
 * A null programme marks a span that carries no programme data.
 */
data class EpgSegment(
    val startUnix: Long,
    val endUnix: Long,
    val programme: EpgTimelineProgramme?,
    val isTrailingBlank: Boolean = false,
    val recordingFlag: Int = 0,
)
