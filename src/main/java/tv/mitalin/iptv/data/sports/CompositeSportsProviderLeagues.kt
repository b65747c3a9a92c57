/*
 * Builds a league list from ESPN and consults TheSportsDB only when no sport is given or ESPN
 * returns nothing. Duplicates matching case-insensitively on sport and name are dropped, keeping
 * ESPN's entry.
 */
package tv.mitalin.iptv.data.sports

import java.util.concurrent.CancellationException

internal suspend fun leaguesFor(provider: CompositeSportsProvider, sport: String?): List<SportsLeague> {
    val espnLeagues = try {
        provider.espn.leagues(sport)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        emptyList()
    }
    // A named sport with ESPN results skips TheSportsDB entirely.
    if (sport != null && espnLeagues.isNotEmpty()) return espnLeagues
    val tsdbLeagues = try {
        provider.theSportsDb.leagues(sport)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        emptyList()
    }
    return (espnLeagues + tsdbLeagues)
        .distinctBy { "${it.sport.lowercase()}:${it.name.lowercase()}" }
}
