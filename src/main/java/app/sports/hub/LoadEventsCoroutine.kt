/*
 * Suspend function that fetches one date's events from the activity's sports provider, filtered by
 * the selected sport and league, read at call time; no league passes a null id.
 */
package app.sports.hub

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class LoadEventsCoroutine(
    private val activity: SportsHubActivity,
    private val date: String,
) : suspend (CoroutineScope) -> List<SportsEvent> {

    override suspend fun invoke(scope: CoroutineScope): List<SportsEvent> {
        val sharedActivity = this.activity
        val league = sharedActivity.selectedLeague
        return sharedActivity.sportsProvider.events(
            date,
            sharedActivity.selectedSport,
            league?.id,
        )
    }
}
