/*
 * UsesGuideFilter wraps EpgLogoResolver.shouldUseGuideLogo as a channel predicate with fixed
 * per-playlist guide-logo flags.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.Channel

internal class UsesGuideFilter(
    private val playlistGuideFlags: Map<Long, Boolean>
) : (Channel) -> Boolean {
    override fun invoke(channel: Channel): Boolean {
        return EpgLogoResolver.shouldUseGuideLogo(playlistGuideFlags, channel)
    }
}
