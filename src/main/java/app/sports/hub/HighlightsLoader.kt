/*
 * Fetches provider highlight cards for the current day and sport, and drops them if the selected
 * tab changed meanwhile. Otherwise it merges them with cards built from the events, then stores
 * and refreshes only on a change.
 */
package app.sports.hub

import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.sports.SportsHighlightCard
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal suspend fun SportsHubActivity.loadHighlights(tab: Int) {
    val provided = try {
        sportsProvider.highlightCards(currentDay, selectedSport)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList<SportsHighlightCard>()
    }
    if (tab != selectedIndex) {
        return
    }
    val merged = provided + buildHighlightCards(events)
    // distinctBy keeps the first card for each videoId, so provider cards win: provider a,b plus
    // built b,c gives a,b,c, with b taken from the provider.
    val next = merged.distinctBy { it.videoId }
    if (next == eventList) {
        return
    }
    eventList = next
    // The new list is always stored, but the UI is redrawn only when there are events or isBusy is
    // set.
    if (events.isNotEmpty() || isBusy) {
        refreshUi()
    }
}
