package tv.mitalin.iptv.data.sports

/** True for cache entries whose timestamp is older than [cutoff]. */
internal class FeedRefreshFilter(private val cutoff: Long) : (Map.Entry<String, Pair<Long, *>>) -> Boolean {
    /**
     * Strict comparison: an entry stamped exactly at cutoff does not match.
     */
    override fun invoke(it: Map.Entry<String, Pair<Long, *>>) = it.value.first < cutoff
}
