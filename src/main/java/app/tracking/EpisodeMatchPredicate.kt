/*
 * Tests one playback entry: it must be an episode, match the show by imdbId or by tmdbId against a
 * positive seasonNumber, and have a season equal to episodeNumber.
 */
package app.tracking

internal class EpisodeMatchPredicate(
    private val showSlug: String?,
    private val seasonNumber: Int?,
    private val episodeNumber: Int,
    private val watchedIds: Set<Int>,
) : (TraktPlaybackEntry) -> Boolean {
    override fun invoke(pb: TraktPlaybackEntry): Boolean {
        if (pb.type != "episode") return false
        val matchesShow = (showSlug != null && pb.imdbId == showSlug) ||
            (seasonNumber != null && seasonNumber > 0 && pb.tmdbId == seasonNumber)
        if (!matchesShow) return false
        if (pb.season != episodeNumber) return false
        val entryEp = pb.episode ?: return false
        // An empty watchedIds accepts any episode number.
        return watchedIds.isEmpty() || watchedIds.contains(entryEp)
    }
}
