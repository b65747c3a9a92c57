/*
 * Predicate that accepts a candidate only when it contains a non-whitespace character.
 */
package tv.mitalin.iptv.server

internal object PlexCandidateFilter : (String) -> Boolean {
    override fun invoke(candidate: String): Boolean = !candidate.isBlank()
}
