/*
 * Holds two-argument callbacks on an EpgGuideDialog. Modes 0 and 1 select a channel by index, with
 * the flag set true or false. Mode 2 opens an archived programme after checks, and other modes
 * remember the focused programme index for each channel.
 */
package app.epg2

import kotlin.jvm.internal.Lambda

class GuideTimelineAction(
        private val owner: EpgGuideDialog,
        private val mode: Int,
) : Lambda<Any>(2), (Any?, Any?) -> Any{
    override fun invoke(o1: Any?, o2: Any?): Any {
        return when (mode) {
            0 -> {
        owner.selectChannel((o1 as Number).toInt(), true,
        )
        Unit
            }
            1 -> {
        owner.selectChannel((o1 as Number).toInt(), false,
        )
        Unit
            }
            2 -> {
        val item = o2 as GuideListItem
        val programme = item.programme ?: return Unit
        val channel = owner.channels.getOrNull(owner.selectedChannelIndex) ?: return Unit
        val now = System.currentTimeMillis() / 1000L
        // Programmes that start now or later are rejected, because only past airings can be played
        // from the archive.
        if (programme.startUnix >= now) {
            owner.setMessage("This programme has not started yet.")
            return Unit
        }
        val start = programme.startUnix
        val end = programme.endUnix
        val supported = channel.tvArchive == 1
        // The archive depth in days is clamped to the range 1 to 30. For example, a
        // tvArchiveDuration of 7 accepts starts within the last 604,800 s, and 0 counts as one
        // day.
        val withinProvider = end > start && start < now && start >= now - channel.tvArchiveDuration.coerceIn(1, 30) * 86_400L
        if (!supported || !withinProvider) {
            owner.setMessage("This programme has no available provider archive.")
            return Unit
        }
        // The dialog is dismissed before onSelect receives the channel, the programme and the
        // allowed-id lookup.
        owner.dismissDialog()
        owner.onSelect(channel, programme, owner.channelFilter::getAllowedIds)
        Unit
            }
            else -> {
        val index = (o1 as Number).toInt()
        val item = o2 as GuideListItem
        owner.channels.getOrNull(owner.selectedChannelIndex)?.let { channel ->
            owner.programmeIndexByKey[channel.playlistId to channel.streamId] = index
        }
        owner.setMessage("")
        item.programme?.let(owner::selectProgramme)
        Unit
            }
        }
    }
}
