/*
 * A null sport filter admits every target; otherwise the provider's sportMatches decides.
 */
package tv.mitalin.iptv.data.sports

internal fun wantsSport(
    sport: String?,
    espnSportsProvider: EspnSportsProvider,
    target: String,
): Boolean {
    if (sport == null || espnSportsProvider.sportMatches(target, sport)) {
        return true
    }
    return false
}
