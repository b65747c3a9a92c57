/*
 * Holds one episode's imported watch state: position and runtime in milliseconds plus a watched
 * flag, keyed by series and episode ids that may be null.
 */
package tv.mitalin.iptv.data

data class ImportedEpisodeOverride(
    val seriesId: Int?,
    val seriesTitle: String?,
    val episodeId: Int?,
    val title: String?,
    val season: Int,
    val episodeNum: Int,
    val playbackPositionMs: Long,
    val runtimeMs: Long,
    val isWatched: Boolean
) {
    /**
     * Takes the same fields minus seriesTitle, which is set to null.
     */
    constructor(
        seriesId: Int?,
        episodeId: Int?,
        title: String?,
        season: Int,
        episodeNum: Int,
        playbackPositionMs: Long,
        runtimeMs: Long,
        isWatched: Boolean
    ) : this(
        seriesId,
        null,
        episodeId,
        title,
        season,
        episodeNum,
        playbackPositionMs,
        runtimeMs,
        isWatched
    )
}
