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
) {
    companion object {
        /**
         * Snaps [time] to its hour step inside a trailing blank segment. The steps of a trailing
         * blank follow the window start ([windowStart] + n hours), not the segment start; a time
         * before the segment gives its start and one at or after its end gives the end.
         */
        @JvmStatic
        fun snapTrailingStep(startUnix: Long, endUnix: Long, windowStart: Long, time: Long): Long = when {
            time < startUnix -> startUnix
            time >= endUnix -> endUnix
            else -> maxOf(startUnix, windowStart + Math.floorDiv(time - windowStart, 3600L) * 3600L)
        }

        /** The end of the first step of a trailing blank segment: the next window hour after its start. */
        @JvmStatic
        fun firstTrailingStepEnd(startUnix: Long, endUnix: Long, windowStart: Long): Long =
            minOf(endUnix, windowStart + (Math.floorDiv(startUnix - windowStart, 3600L) + 1L) * 3600L)
    }
}
