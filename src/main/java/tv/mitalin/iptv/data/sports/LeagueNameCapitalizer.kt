/*
 * Uppercases only the first character, leaving the rest and empty strings unchanged.
 */
package tv.mitalin.iptv.data.sports

internal object LeagueNameCapitalizer : Function1<String, CharSequence> {
    override fun invoke(s: String): CharSequence {
        if (s.isNotEmpty()) {
            return s[0].uppercaseChar().toString() + s.substring(1)
        }
        return s
    }
}
