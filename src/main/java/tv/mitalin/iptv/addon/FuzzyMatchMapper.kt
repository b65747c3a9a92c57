/*
 * Maps a preview to a pair of itself and its title-match score against the fixed query, or to null
 * when the matcher returns no score.
 */
package tv.mitalin.iptv.addon

import tv.mitalin.iptv.data.MatchScore
import tv.mitalin.iptv.data.TitleMatcher

private class FuzzyMatchMapper(
    private val query: String,
) : (MetaPreview) -> Pair<MetaPreview, MatchScore>? {
    override fun invoke(p1: MetaPreview): Pair<MetaPreview, MatchScore>? {
        // Cast and director names go to the matcher as single comma-separated strings.
        val score = TitleMatcher.match(
            query,
            p1.name,
            p1.castNames.joinToString(", "),
            p1.directorNames.joinToString(", "),
        )

        // A null result lets callers drop previews that did not match.
        return score?.let { p1 to it }
    }
}
