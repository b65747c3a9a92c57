/*
 * Builds one list of sports events by seeding it with events already held and merging in batches
 * fetched from a SportsProvider. Followed teams are fetched first: the first team alone, the rest
 * in parallel. With no followed teams, a selected league is fetched as an upcoming list. A per-day
 * scan for each chosen sport follows unless the provider has live scores and teams are followed.
 * Each batch reports the running list through onProgress, and a failed batch ends the load with an
 * IOException.
 */
package tv.mitalin.iptv.data.sports

import java.io.IOException
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

class SportsScheduleLoader(
    private val provider: SportsProvider,
    private val rememberedTeam: (String) -> SportsTeam? = { null },
) {
    // Events come back in first-insertion order by key; a later batch with the same key replaces
    // the event but keeps its place.
    suspend fun load(
        startDate: String,
        days: Int,
        localZone: TimeZone,
        selectedSport: String?,
        selectedLeagueId: String?,
        followedTeamIds: Set<String>,
        initialEvents: List<SportsEvent>,
        onProgress: suspend (List<SportsEvent>, String) -> Unit,
    ): List<SportsEvent> {
        val merged = LinkedHashMap<String, SportsEvent>()
        // Fetches one batch, merges it by key and reports progress with the given message.
        suspend fun merge(message: String, fetch: suspend () -> List<SportsEvent>) {
            coroutineContext.ensureActive()
            try {
                fetch().forEach { merged[it.key] = it }
            } catch (cause: CancellationException) { throw cause }
            catch (cause: Exception) {
                // Keep data from endpoints/dates that already succeeded.
                onProgress(merged.values.toList(), "Schedule loading paused.")
                // onProgress has already received the partial list, so a caller catching this
                // exception can still show those fixtures.
                throw IOException((cause.message ?: "Some schedule dates could not be loaded.") + " Showing available fixtures; try Refresh later.", cause)
            }
            onProgress(merged.values.toList(), message)
        }
        // Seeding happens before any fetch so that fresh results overwrite older copies with the
        // same key.
        initialEvents.forEach { merged[it.key] = it }
        // Followed teams use the team-fixture endpoint as primary fetch, falling back to upcoming events.
        if (followedTeamIds.isEmpty()) {
            if (selectedLeagueId != null) {
                merge("Loading league schedule...") { provider.upcoming(null, selectedLeagueId) }
            }
        } else {
            val firstId = followedTeamIds.first()
            merge("Loading followed/team schedules...") {
                rememberedTeam(firstId)?.let { provider.teamSchedule(it) } ?: provider.upcoming(firstId, null)
            }
            val remainingIds = followedTeamIds.drop(1)
            if (remainingIds.isNotEmpty()) {
                merge("Loading followed/team schedules...") {
                    coroutineScope {
                        // If any team's fetch fails, awaitAll throws and nothing from this batch
                        // is merged.
                        remainingIds.map { id -> async { rememberedTeam(id)?.let { provider.teamSchedule(it) } ?: provider.upcoming(id, null) } }
                            .awaitAll()
                            .flatten()
                    }
                }
            }
        }
        // With live scores and followed teams, the team results are returned as they are and no
        // day scan runs.
        if (provider.supportsLiveScores && followedTeamIds.isNotEmpty()) {
            return merged.values.toList()
        }

        // When neither a sport nor a league is selected, sports come from events involving a
        // followed team, or from all merged events when no team is followed.
        val sports = when {
            selectedSport != null -> listOf(selectedSport)
            // A null sport is passed to provider.events and is labelled "league" in progress
            // messages.
            selectedLeagueId != null -> listOf(null)
            else -> merged.values.filter { followedTeamIds.isEmpty() || it.homeId in followedTeamIds || it.awayId in followedTeamIds }.map(SportsEvent::sport).filter { it.isNotBlank() }.distinct()
        }
        sports.forEach { sport ->
            val name = sport ?: "league"
            /* Cricket and league-wide fetches look back a few days so events grouped
               under an earlier feed date are not missed. */
            val lookback = if (sport != null && !sport.equals("Cricket", ignoreCase = true)) 0 else 4
            // For example, days = 3 with a lookback of 4 gives offsets -4 to 2, which is seven
            // local dates, each expanded through SportsText.utcDays and then deduplicated.
            val offsets = (-lookback until days).map { offset ->
                SportsText.addDays(startDate, offset)
            }.flatMap { date -> SportsText.utcDays(date, localZone) }.distinct()
            offsets.forEachIndexed { index, day ->
                merge("Checking $name dates ${index + 1}/${offsets.size}...") {
                    provider.events(day, sport, selectedLeagueId)
                }
            }
        }
        return merged.values.toList()
    }
}
