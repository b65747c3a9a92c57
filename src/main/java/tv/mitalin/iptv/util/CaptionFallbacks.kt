package tv.mitalin.iptv.util

/**
 * Process-wide caption bookkeeping shared by every TsExtractorWrapper and
 * CaptionScanningTrackOutput. Guard every access with [lock].
 */
object CaptionFallbacks {
    val lock = Any()

    /** Caption parser failures swallowed since the last reset. */
    @JvmField
    var failureCount: Int = 0

    /** Caption samples seen per source URI since that URI's extractor was last initialised. */
    @JvmField
    val byUri = HashMap<String, Int>()

    /** Counts one caption sample for [uri]; a blank URI counts nothing. */
    fun noteCaptionSample(uri: String?) {
        if (uri.isNullOrBlank()) return
        synchronized(lock) {
            byUri[uri] = (byUri[uri] ?: 0) + 1
        }
    }

    /** True when captions were seen in-band for [uri]. */
    fun hasInBandCaptions(uri: String?): Boolean {
        if (uri.isNullOrBlank()) return false
        synchronized(lock) {
            return (byUri[uri] ?: 0) > 0
        }
    }
}
