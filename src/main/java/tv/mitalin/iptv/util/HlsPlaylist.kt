/*
 * Holds one parsed HLS playlist and reports whether its media segments are fragmented MP4.
 */
package tv.mitalin.iptv.util

data class HlsPlaylist(
    val isMaster: Boolean,
    val variants: List<*>,
    val targetDurationSeconds: Int,
    val segments: List<HlsSegment>,
    val ended: Boolean,
    val startSequence: Long?,
    val initUri: String? = null,
    val audioRenditions: List<HlsAudioRendition> = emptyList(),
) {
    /** True when segments are fMP4. */
    val isFragmented
        get() = initUri != null || segments.any {
            // Query and fragment are cut and case folded first, so "SEG.M4S?t=1" becomes "seg.m4s"
            // and matches; an init URI alone also suffices.
            val uri = it.uri.substringBefore('?').substringBefore('#').lowercase()
            extensions.any { ext -> uri.endsWith(ext) }
        }

    companion object {
        private val extensions = listOf(".m4s", ".mp4", ".m4v", ".cmfv", ".cmfa", ".m4a")
    }
}
