package app.sports.hub

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Loads the events of all [railIds] in parallel and joins them into one list. */
suspend fun CoroutineScope.combineRailEvents(
    railIds: List<String>,
    activity: SportsHubActivity,
): List<SportsEvent> = railIds
    .map { id -> async { eventsLoadCoroutine(activity, id) } }
    .awaitAll()
    .flatten()
