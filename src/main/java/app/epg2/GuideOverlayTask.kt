/*
 * Holds zero-argument actions on an EpgGuideDialog, chosen by mode: show groups, dismiss, or
 * return to the channel list. The last mode returns a ChannelKeyResolver bound to the filter's
 * allowed-id lookup.
 */
package app.epg2

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.ChannelKeyResolver

class GuideOverlayTask(
        private val owner: EpgGuideDialog,
        private val mode: Int,
) : Lambda<Any>(0), () -> Any{
    override fun invoke(): Any {
        return when (mode) {
            0 -> {
                owner.keepFocus = false
                owner.showGroups()
                Unit
            }
            1 -> {
                owner.dismissDialog()
                Unit
            }
            2 -> {
        owner.keepFocus = false
        owner.setMode(GuideMode.CHANNELS)
        // A negative index, such as the -1 set in GuideVisibilityAction, selects the first row.
        owner.channelAdapter.selectPosition(owner.selectedChannelIndex.coerceAtLeast(0))
        Unit
            }
            else -> ChannelKeyResolver(owner.activity, owner.channelFilter::getAllowedIds)
        }
    }
}
