package app.home.channels

import app.remote.PlayMediaRequest
import app.remote.RemoteStatusFactory
import kotlin.coroutines.Continuation
import tv.mitalin.iptv.data.model.Channel

/**
 * The request that plays [channel] on the paired TV (the cast picker's "Play on TV" row), in the
 * shown group; the TV previews it. [completion] is unused.
 */
class ChannelPlayer(
    private val owner: LiveTvController,
    private val channel: Channel,
    completion: Continuation<*>?,
) : suspend () -> PlayMediaRequest? {
    override suspend fun invoke(): PlayMediaRequest? =
        RemoteStatusFactory.createLiveRequest(owner.activity, channel, owner.activity.selectedCategory?.categoryName, false)
}
