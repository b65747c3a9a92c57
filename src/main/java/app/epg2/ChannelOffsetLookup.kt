package app.epg2

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Channel

/** Returns the EPG offset in seconds for a channel, cached per (playlist, category). */
class ChannelOffsetLookup internal constructor(
    private val offsetCache: HashMap<Pair<Long, String?>, Long>,
    private val repository: GroupSettingsStore,
    private val kind: Int,
) : (Channel) -> Long {
    /**
     * Both kinds compute the same value the same way.
     */
    override fun invoke(channel: Channel): Long {
        when (kind) {
            0 -> {
                val l = channel.playlistId
                val categoryId = channel.categoryId
                // Channels with the same playlist and category share one settings lookup. A null
                // category is a key of its own.
                val key = Pair(l, categoryId)
                var o = offsetCache[key]
                if (o == null) {
                    val playlistId = channel.playlistId
                    val categoryId1 = channel.categoryId
                    val settings = repository.getSettings(categoryId1, playlistId)
                    // Minutes become seconds, e.g. an offset of -90 minutes gives -5400.
                    o = settings.epgOffsetMinutes * 60L
                    // Entries are only added here and never refreshed, so later settings changes
                    // do not reach a cached key.
                    offsetCache[key] = o
                }
                return o
            }
            else -> {
                val l = channel.playlistId
                val categoryId = channel.categoryId
                val key = Pair(l, categoryId)
                var o = offsetCache[key]
                if (o == null) {
                    val playlistId = channel.playlistId
                    val categoryId1 = channel.categoryId
                    val settings = repository.getSettings(categoryId1, playlistId)
                    o = settings.epgOffsetMinutes * 60L
                    offsetCache[key] = o
                }
                return o
            }
        }
    }

    companion object {
        /** The day pattern the guide's time headers use when they show the day. */
        fun currentOffset(): String = "EEE"

        /**
         * The label of the 30-minute header starting at [timeSec]; with [withDay] (catch-up hours
         * shown) a header outside today also names its day, e.g. "Mon 23:30".
         */
        fun formatHeader(timeSec: Long, datePattern: String, timePattern: String, locale: Locale, withDay: Boolean): String {
            val date = Date(timeSec * 1000L)
            val time = SimpleDateFormat(timePattern, locale).format(date)
            if (!withDay) return time
            val day = SimpleDateFormat("yyyyMMdd", locale)
            return if (day.format(date) == day.format(Date())) time
            else SimpleDateFormat(datePattern, locale).format(date) + " " + time
        }
    }
}
