package tv.mitalin.iptv.server

import tv.mitalin.iptv.data.MatchScore

/** Orders pairs by their match score. */
private class MatchScoreComparator<T> : Comparator<Pair<T, MatchScore>> {
    /**
     * Compares only the scores, in ascending order; the first element of each pair is ignored.
     */
    override fun compare(
        a: Pair<T, MatchScore>,
        b: Pair<T, MatchScore>,
    ): Int = compareValues(a.second, b.second)
}
