/*
 * Opens the programme details dialog for one channel, with the programme's times replaced by the
 * given start and end.
 */
package app.epg2

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

class ProgrammeDialogLauncher(
    private val host: ChannelMenu,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme?,
    private val startUnix: Long,
    private val endUnix: Long,
) : () -> Unit {

    override fun invoke() {
        // programme must be non-null here, because the !! throws otherwise.
        EpgChannelUtils.showProgrammeDetails(
            activity = host.activity,
            channel = channel,
            programme = programme!!.copy(startUnix = startUnix, endUnix = endUnix),
            unlockedCategories = host::getAllowedIds,
        )
    }
}
