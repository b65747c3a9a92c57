/*
 * Suspending function object that builds a live request for the search screen's current channel.
 * It returns null when no channel is selected and passes a blank category name as null.
 */
package app.search

import app.remote.RemoteStatusFactory
import tv.mitalin.iptv.ui.search.SearchActivity

class ChannelLoadCoroutine(
    private val activity: SearchActivity
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        val channel = activity.currentChannel ?: return null
        val categoryName = activity.currentCategoryName
        val normalizedCategoryName =
            if (!categoryName.isNullOrBlank()) categoryName else null
        return RemoteStatusFactory.createLiveRequest(activity, channel, normalizedCategoryName, true)
    }
}
