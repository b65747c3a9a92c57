/*
 * Defers a playChannel call with the channel and flags captured at construction.
 */
package app.home.channels

import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class TuneCallback(
    private val activity: TvHomeActivity,
    private val channel: Channel,
    private val fromRemote: Boolean,
    private val showOverlay: Boolean,
) : () -> Unit {

    override fun invoke() {
        activity.playChannel(channel, fromRemote, showOverlay)
    }
}
