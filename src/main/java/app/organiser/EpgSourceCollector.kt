package app.organiser

import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/** Loads the channels of every registered EPG source for auto-match; sources that fail or have no channels are skipped. */
internal class EpgSourceCollector(
    private val sources: List<RegisteredEpgSource>,
    private val activity: ChannelOrganiserActivity,
    private val userAgent: String
) {
    suspend fun collect(): List<Pair<RegisteredEpgSource, List<XmltvChannel>>> {
        val out = ArrayList<Pair<RegisteredEpgSource, List<XmltvChannel>>>()
        for (source in sources) {
            // A source that throws gives null and is skipped, so one unreadable source never stops
            // the others from loading.
            val channels = runCatching {
                activity.filterLazy.value.loadFromSource(source, userAgent)
            }.getOrNull() ?: continue
            // Sources with no channels are dropped; the rest keep the order of sources.
            if (channels.isNotEmpty()) out.add(source to channels)
        }
        return out
    }
}
