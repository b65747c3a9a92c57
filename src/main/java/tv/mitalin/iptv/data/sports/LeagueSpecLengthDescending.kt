/*
 * Sorts LeagueSpec entries by name length, longest first; equal lengths compare as equal.
 */
package tv.mitalin.iptv.data.sports

internal class LeagueSpecLengthDescending : Comparator<EspnSportsProvider.LeagueSpec> {
    override fun compare(o1: EspnSportsProvider.LeagueSpec, o2: EspnSportsProvider.LeagueSpec): Int {
        return compareValues(o2.name.length, o1.name.length)
    }
}
