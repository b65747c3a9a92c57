/*
 * Builds a cast request for a live channel when invoked. It reads the channel URL, the localized
 * name and the preview subtitle view's text at call time, not at construction. Each public
 * constructor fixes the variant. The first takes a non-null channel and title. The second accepts
 * nulls and makes invoke return null if either is missing.
 */
package app.home.channels

import app.cast.CastMediaRequest
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.PlaybackState

class PreviewChannelSupplier private constructor(
    val variant: Int,
    val controller: LiveTvController,
    val channel: Channel?,
    val sourceTitle: String?,
    val tag: String?
) : () -> CastMediaRequest? {

    constructor(controller: LiveTvController, channel: Channel, sourceTitle: String, tag: String?) :
        this(0, controller, channel, sourceTitle, tag)

    constructor(channel: Channel?, sourceTitle: String?, controller: LiveTvController, tag: String?) :
        this(1, controller, channel, sourceTitle, tag)

    override fun invoke(): CastMediaRequest? =
        when (variant) {
            0 -> {
                // Variant 0 comes only from the constructor that takes a non-null channel and
                // title, so these !! assertions hold.
                val channel = channel!!
                val url = ChannelHelper.channelUrl(controller.activity, channel)
                val displayName = controller.localizeName(channel.name)
                // The subtitle is null when the view has no text.
                val subtitle = controller.tvPreviewChannelSubtitle.text?.toString()
                // The flag passed on is true only when PlaybackState holds no media session.
                val idle = PlaybackState.mediaSessionHolder == null
                // The id is built from playlist and stream ids; for example, playlist 3 and stream
                // 42 give "channel_3_42". The URL fills two argument slots.
                CastMediaRequest(
                    sourceTitle!!, displayName, subtitle, url, idle, 0L,
                    tag, null, 0L, "channel_${channel.playlistId}_${channel.streamId}",
                    url, null, null, null, null,
                    null, null, null, "live"
                )
            }

            else -> {
                val channel = channel
                val sourceTitle = sourceTitle
                // Both values must be present for a request to be built.
                if (channel != null && sourceTitle != null) {
                    val url = ChannelHelper.channelUrl(controller.activity, channel)
                    val displayName = controller.localizeName(channel.name)
                    val subtitle = controller.tvPreviewChannelSubtitle.text?.toString()
                    val idle = PlaybackState.mediaSessionHolder == null
                    CastMediaRequest(
                        sourceTitle, displayName, subtitle, url, idle, 0L,
                        tag, null, 0L, "channel_${channel.playlistId}_${channel.streamId}",
                        url, null, null, null, null,
                        null, null, null, "live"
                    )
                } else
                    null
            }
        }
}
