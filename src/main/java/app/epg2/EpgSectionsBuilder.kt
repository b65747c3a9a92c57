/*
 * Turns a channel's programme list into guide rows plus a day index. Each programme becomes a row
 * with its time, title and playback status. Each change of calendar day adds a header row and a
 * DayEntry. The list is walked in the given order, so a day is grouped once only if programmes are
 * sorted by start.
 */
package app.epg2

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal class EpgSectionsBuilder(
    private val programmes: List<EpgTimelineProgramme>,
    private val channel: Channel,
) {
    fun build(): Pair<List<GuideListItem>, List<DayEntry>> {
        val timeFormatter = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val nowSeconds = System.currentTimeMillis() / 1000L

        val items = mutableListOf<GuideListItem>()
        val days = mutableListOf<DayEntry>()
        var previousDay = ""

        val dayFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val displayDayFormatter = SimpleDateFormat("EEE,\nMMM d", Locale.getDefault())
        // Day keys use the default time zone, so "Today" and "Tomorrow" follow the device's local
        // midnight.
        val todayKey = dayFormatter.format(Date(nowSeconds * 1000L))
        val tomorrowCalendar = Calendar.getInstance().apply {
            timeInMillis = nowSeconds * 1000L
            add(Calendar.DAY_OF_YEAR, 1)
        }
        val tomorrowKey = dayFormatter.format(tomorrowCalendar.time)
        val dateTextFormatter = SimpleDateFormat("EEEE, d MMMM", Locale.getDefault())

        programmes.forEach { programme ->
            val date = Date(programme.startUnix * 1000L)
            val dayKey = dayFormatter.format(date)
            if (dayKey != previousDay) {
                val prefix = when (dayKey) {
                    todayKey -> "Today"
                    tomorrowKey -> "Tomorrow"
                    else -> dateTextFormatter.format(date)
                }
                // The first day gets no header row.
                if (previousDay.isNotEmpty()) {
                    items.add(GuideListItem(prefix, null, true))
                }
                // The stored index is where the next programme row goes. With three programmes on
                // day one, day two's header is row 3 and its DayEntry points to row 4, its first
                // programme.
                days.add(DayEntry(dayKey, displayDayFormatter.format(date), items.size))
                previousDay = dayKey
            }

            // Past programmes are playable only inside the channel's archive window (1 to 30 days).
            val status = when {
                programme.startUnix > nowSeconds -> "Upcoming"
                programme.endUnix > nowSeconds -> "LIVE NOW"
                // With a 7-day archive the start must be at least now minus 604800 seconds.
                // Durations below 1 or above 30 are clamped first.
                channel.tvArchive == 1 &&
                    programme.endUnix > programme.startUnix &&
                    programme.startUnix < nowSeconds &&
                    programme.startUnix >= nowSeconds - channel.tvArchiveDuration.coerceIn(1, 30) * 86400L -> "Catch-up"
                else -> "No Catchup"
            }

            items.add(
                GuideListItem(
                    "${timeFormatter.format(date)}  ${programme.title} · $status",
                    programme,
                ),
            )
        }

        return Pair(items, days)
    }
}
