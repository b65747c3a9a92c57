/*
 * Runs as a no-argument callback: when catch-up is disabled it shows an unavailable message,
 * otherwise it opens the programme's details for this channel.
 */
package app.epg2

import app.ui.DialogHelper
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

class CatchUpClickAction(
    private val catchUpEnabled: Boolean,
    private val activity: EpgGuideActivity,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme,
    private val startTime: Long,
    private val endTime: Long
) : () -> Unit {
    override fun invoke() {
        if (!catchUpEnabled) {
            DialogHelper.showUnavailableMessage(activity, "Catch-up")
        } else {
            // The copy keeps every other programme field but uses startTime and endTime, so the
            // details describe this catch-up window rather than the stored times.
            val catchUpProgramme = programme.copy(startUnix = startTime, endUnix = endTime)
            EpgChannelUtils.showProgrammeDetails(activity, channel, catchUpProgramme)
        }
    }
}
