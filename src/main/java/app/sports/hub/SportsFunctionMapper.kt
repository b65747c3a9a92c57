/*
 * Implements many small one-argument mappings in a single Function1 class, and the companion holds
 * one shared instance for each kind from 0 to 9. Each branch casts its argument to the type it
 * expects, so passing another type raises ClassCastException.
 */
package app.sports.hub

import android.content.Context
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.CompositeSportsProvider
import tv.mitalin.iptv.data.sports.EspnSportsProvider
import tv.mitalin.iptv.data.sports.SportsBroadcast
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsMatchTimelineEvent
import tv.mitalin.iptv.data.sports.TheSportsDbProvider

/** Shared single-argument function; [kind] selects which mapping is applied. */
class SportsFunctionMapper(val kind: Int) : Function1<Any?, Any?> {
    /**
     * Kinds 0 and 1 build objects (a composite provider and a loaded entitlement), and kinds 3 to
     * 8 derive strings or a flag. Kind 2 and the else branch only check the argument's type and
     * return Unit.
     */
    override fun invoke(value: Any?): Any = when (kind) {
        0 -> CompositeSportsProvider(EspnSportsProvider(), TheSportsDbProvider(value as String))
        1 -> EntitlementManager(value as Context).loadEntitlement()
        2 -> {
            value as Channel
            Unit
        }
        3 -> (value as String).take(1)
        4 -> (value as String).take(1)
        // Joins a type marker, the player and the minute with spaces after dropping blank parts.
        // Red, Own Goal and Pen match regardless of case, and any other type gets the plain
        // marker.
        5 -> (value as SportsMatchTimelineEvent).let { event ->
            listOf(
                when {
                    event.type.equals("Red", ignoreCase = true) -> "\uD83D\uDFE5"
                    event.type.equals("Own Goal", ignoreCase = true) -> "\u26BD (OG)"
                    event.type.equals("Pen", ignoreCase = true) -> "\u26BD (P)"
                    else -> "\u26BD"
                },
                event.player,
                event.minute
            ).filter(String::isNotBlank).joinToString(" ")
        }
        // The key changes whenever the event's key, start time, status or end date changes.
        6 -> (value as SportsEvent).let { event ->
            "${event.key}:${event.startUnix}:${event.status}:${event.endDate}"
        }
        // True for a map entry whose Job is not active, such as one that has completed or been
        // cancelled.
        7 -> !((value as Map.Entry<*, *>).value as Job).isActive
        8 -> (value as SportsBroadcast).let { broadcast ->
            "${broadcast.name}${if (broadcast.country.isBlank()) "" else " (${broadcast.country})"}"
        }
        else -> {
            value as Boolean
            Unit
        }
    }

    companion object {
        val providerFactory = SportsFunctionMapper(0)
        val contextChannelsMapper = SportsFunctionMapper(1)
        val channelStatusMapper = SportsFunctionMapper(2)
        val matchKeyMapper = SportsFunctionMapper(3)
        /**
         * Kind 4 is the same first-character mapping as kind 3.
         */
        val timelineFormatter = SportsFunctionMapper(4)
        val broadcastFilter = SportsFunctionMapper(5)
        val eventKeyMapper = SportsFunctionMapper(6)
        val entryActiveFilter = SportsFunctionMapper(7)
        val broadcastLabelMapper = SportsFunctionMapper(8)
        val defaultResult = SportsFunctionMapper(9)
    }
}
