/*
 * Returns a match's first capture group, and throws if the pattern has none.
 */
package app.cast

object TitleExtractor : Function1<MatchResult, String> {

    override fun invoke(match: MatchResult): String {
        return match.groupValues[1]
    }
}
