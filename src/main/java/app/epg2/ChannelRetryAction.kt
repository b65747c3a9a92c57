/*
 * Routes a channel and programme into a recording flow chosen by kind. Kinds 0 and 2 open the
 * channel menu and pass the picked channel to ChannelSelectedHandler, kind 0 for one programme and
 * kind 2 for the series. Kind 1 and any other kind first go through confirmRecording and then run
 * again as kind 0 or kind 2.
 */
package app.epg2

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

class ChannelRetryAction(
    private val guide: ChannelMenu,
    private val channel: Channel,
    private val programme: EpgTimelineProgramme,
    private val kind: Int
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> ChannelMenu.launchChannelMenu(guide, channel) { ChannelSelectedHandler(guide, programme, 0).invoke(it as Channel) }
            1 -> ChannelMenu.confirmRecording(guide, ChannelRetryAction(guide, channel, programme, 0))
            2 -> ChannelMenu.launchChannelMenu(guide, channel) { ChannelSelectedHandler(guide, programme, 1).invoke(it as Channel) }
            else -> ChannelMenu.confirmRecording(guide, ChannelRetryAction(guide, channel, programme, 2))
        }
    }
}
