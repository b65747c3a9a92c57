/*
 * Starts playback of a channel from the guide. The programme is handed along only while it is
 * airing; otherwise the activity gets null.
 */
package app.epg2

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

class EpgProgrammeSelector(
    private val activity: EpgGuideActivity,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme?,
    private val startMs: Long,
    private val nowMs: Long,
    private val endMs: Long,
) : () -> Unit {

    override fun invoke() {
        // The programme is passed on only while it is airing
        var selected: EpgTimelineProgramme? = null
        if (programme != null) {
            // Both bounds are inclusive: with start 1000 and end 2000, now 2000 still selects the
            // programme.
            if (startMs <= nowMs && nowMs <= endMs) {
                selected = programme
            }
        }

        activity.playProgramme(channel, selected)
    }
}
