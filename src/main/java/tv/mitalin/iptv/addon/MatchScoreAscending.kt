/*
 * Orders preview-score pairs by score alone, lowest score first, using the score's natural
 * ordering.
 */
package tv.mitalin.iptv.addon

import tv.mitalin.iptv.data.MatchScore

class MatchScoreAscending<T> : Comparator<Pair<MetaPreview, MatchScore>> {
    override fun compare(a: Pair<MetaPreview, MatchScore>, b: Pair<MetaPreview, MatchScore>): Int = compareValues(a.second, b.second)
}
