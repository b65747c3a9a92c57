package app.home.channels

import app.remote.PlayMediaRequest
import app.remote.RemoteStatusFactory
import kotlin.coroutines.Continuation

/**
 * The request that plays the previewed channel fullscreen on the paired TV; null when nothing is
 * previewed. [completion] is unused.
 */
class LastChannelPlayer(
    private val owner: LiveTvController,
    completion: Continuation<*>?,
) : suspend () -> PlayMediaRequest? {
    override suspend fun invoke(): PlayMediaRequest? {
        val channel = owner.previewChannel ?: return null
        return RemoteStatusFactory.createLiveRequest(owner.activity, channel, owner.activity.selectedCategory?.categoryName, true)
    }
}
