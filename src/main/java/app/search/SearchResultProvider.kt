/*
 * Deferred action for a channel search result, chosen by which public constructor is used. The
 * (title, channel, activity) order gives kind 0 and returns a cast request. The (activity,
 * channel, title) order gives kind 1, shows the logo dialog and returns Unit.
 */
package app.search

import app.cast.CastMediaRequest
import app.ui.LogoDialogs
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.PlaybackState

// Kind 0 builds a CastMediaRequest for the result; any other kind opens the channel dialog.
class SearchResultProvider private constructor(private val kind: Int, private val activity: SearchActivity, private val channel: Channel?, private val title: String?) : () -> Any? {
    constructor(title: String?, channel: Channel?, activity: SearchActivity) : this(0, activity, channel, title)

    constructor(activity: SearchActivity, channel: Channel?, title: String?) : this(1, activity, channel, title)

    override fun invoke(): Any? = when (kind) {
        0 -> {
            val channel = channel
            // In kind 0 the title argument is used as the stream URL, empty when null. Without a
            // channel, the title falls back to the activity's title view text, or to an empty
            // string. The user agent and headers come from the shared PlaybackState.
            CastMediaRequest(
                streamUrl = title.orEmpty(),
                title = if (channel != null) {
                    DisplayHelper.stripAffixes(emptyList(), emptyList(), channel.name)
                } else {
                    activity.titleView?.text?.toString() ?: ""
                },
                subtitle = if (channel != null) ChannelHelper.channelSubtitle(activity, channel) else null,
                imageUrl = channel?.logoUrl,
                // A catch-up item in the player makes the request a recording, not live.
                isLive = PlaybackState.mediaSessionHolder == null,
                userAgent = PlaybackState.currentUserAgent,
                requestHeaders = PlaybackState.liveRequestHeaders,
            )
        }
        else -> {
            // A null channel shows nothing. The dialog title falls back to the channel name when
            // title is null.
            channel?.let { LogoDialogs.show(activity, it, title ?: it.name, null, SearchActivityAction(activity, 8)) }
            // Returning Unit lets both kinds satisfy the () -> Any? signature.
            kotlin.Unit
        }
    }
}
