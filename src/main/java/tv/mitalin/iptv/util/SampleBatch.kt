package tv.mitalin.iptv.util

/** Samples taken from one segment, with their start time and duration. */
data class SampleBatch(
    val cursor: HlsRecorder, val segment: HlsSegment, val samples: RecordingSamples,
    val startUs: Long, val durationUs: Long,
) {
    /**
     * Same layout as the generated form, but with the shorter Batch prefix.
     */
    override fun toString(): String =
        "Batch(cursor=$cursor, segment=$segment, samples=$samples, startUs=$startUs, durationUs=$durationUs)"
}
