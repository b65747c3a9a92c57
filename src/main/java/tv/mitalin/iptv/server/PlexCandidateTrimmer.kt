/*
 * Removes every trailing slash from a candidate, so "a/b//" becomes "a/b".
 */
package tv.mitalin.iptv.server

internal object PlexCandidateTrimmer : (String) -> String {
    override fun invoke(candidate: String): String = candidate.trimEnd('/')
}
