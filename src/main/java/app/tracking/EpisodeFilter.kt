package app.tracking

/**
 * Matches playback entries for one episode of a show, used to dismiss them once that episode is
 * marked watched.
 */
class EpisodeFilter(
    val showSlug: String?,
    val showId: Int?,
    val seasonNumber: Int,
    val episodeNumber: Int
) : Function1<TraktPlaybackEntry, Boolean> {
    override fun invoke(pb: TraktPlaybackEntry): Boolean {
        if (pb.type != "episode") return false
        // The show must match by either of its ids before season and episode are compared.
        val slugMatch = showSlug != null && pb.imdbId == showSlug
        // A showId of zero or below never matches, so only a positive id can pair entries.
        val idMatch = showId != null && showId > 0 && pb.tmdbId == showId
        if (!slugMatch && !idMatch) return false
        val s = pb.season
        val e = pb.episode
        // An entry with no season or episode never matches.
        return s != null && s == seasonNumber && e != null && e == episodeNumber
    }
}
