/*
 * Fetches the selected sport's leagues, merges them into the activity's list by id, registers each
 * league's flag and redraws the content. A failed fetch returns with the list unchanged, and
 * cancellation is rethrown from both stages.
 */
package app.sports.hub

import java.util.concurrent.CancellationException
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal suspend fun SportsHubActivity.LeaguesLoader() {
    val fetched = try {
        sportsProvider.leagues(selectedSport)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        return
    }

    try {
        // Keying by id means a fetched league with a known id replaces that entry, while leagues
        // missing from the fetch stay in the list.
        val merged = leagues.associateBy { it.id }.toMutableMap()
        fetched.forEach { remoteLeague ->
            val existing = merged[remoteLeague.id]
            // Known leagues keep their entry; blank fields and unusable badges are filled from the other side.
            merged[remoteLeague.id] = (existing ?: remoteLeague).copy(
                name = remoteLeague.name.ifBlank { existing?.name.orEmpty() },
                sport = remoteLeague.sport.ifBlank { existing?.sport.orEmpty() },
                badge = existing?.badge
                    ?.takeIf { SportsHubActivity.isHttpUrl(it) }
                    ?: remoteLeague.badge
                        ?.takeIf { SportsHubActivity.isHttpUrl(it) }
                    ?: remoteLeague.badge
                    ?: existing?.badge
            )
        }

        leagues = merged.values.toList()
        // Runs over the whole merged list, so leagues that were already known are registered
        // again.
        leagues.forEach { l -> registerTeamFlag(l.id, l.name, l.sport, l.badge) }

        refreshContent()
    } catch (ce: CancellationException) {
        throw ce
    } catch (error: Exception) {}
}
