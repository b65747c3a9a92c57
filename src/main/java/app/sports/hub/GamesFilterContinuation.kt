/*
 * Returns highlight cards built from the wrapped event list on the "Games" tab, and an empty list
 * on any other tab.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

private fun SportsHubActivity.gamesFilter(events: Ref.ObjectRef<*>) =
    if (currentTab == "Games") {
        buildHighlightCards(events.element as List<SportsEvent>)
    } else {
        emptyList()
    }
