package app.epg2

import tv.mitalin.iptv.R

import android.view.View
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

/**
 * Checks the PIN for channelKey. If it verifies, options are blocked and the channel menu opens
 * for the programme; if it does not, an incorrect-PIN error is shown.
 */
suspend fun ChannelMenu.programmePlayback(
    channelKey: String,
    channel: Channel,
    programme: EpgTimelineProgramme?,
    startTime: Long,
    endTime: Long,
    anchorView: View,
    fromStart: Boolean
) {
    if (features.verifyPinAsync(channelKey)) {
        optionsBlocked = true
        showChannelMenu(channel, programme, startTime, endTime, anchorView, fromStart)
    } else {
        ChannelMenu.showError(this, activity.getString(R.string.error_incorrect_pin))
    }
}
