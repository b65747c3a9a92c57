package tv.mitalin.iptv.data.sports

/**
 * True for cache entries whose timestamp is older than [cutoff].
 * An entry stamped exactly at the cutoff does not match.
 */
internal class FeedRefreshFilter(
    private val cutoff: Long,
) : Function1<Map.Entry<String, Pair<Long, *>>, Boolean> {
    override fun invoke(entry: Map.Entry<String, Pair<Long, *>>): Boolean {
        val key = entry.key
        // Matches entries older than the cutoff; team-season entries never match.
        return !key.startsWith("team-season:", false) && entry.value.first < cutoff
    }
}
