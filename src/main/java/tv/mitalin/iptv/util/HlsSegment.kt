package tv.mitalin.iptv.util

/**
 * One media segment of an HLS playlist.
 *
 * @property uri URI of the segment's bytes.
 * @property durationSeconds duration of the segment in seconds.
 * @property sequence media sequence number of the segment, if known.
 * @property key encryption key in effect for the segment, if any.
 * @property init initialization section for the segment, if any.
 * @property range byte range of the segment, if any.
 * @property discontinuity discontinuity counter of the segment.
 * @property programDateTimeUs program date-time in microseconds, if any.
 */
data class HlsSegment(
    val uri: String,
    val durationSeconds: Double,
    val sequence: Long,
    val key: HlsKey?,
    val init: HlsInitSegment?,
    val range: HlsByteRange?,
    val discontinuity: Long,
    val programDateTimeUs: Long?,
)
