/*
 * Asks the watch service to discover fixtures between from and to, over the activity's events
 * whose key is in channelIds, or all events when that list is empty. With a null tag and both sets
 * empty, the tag sent is "all".
 */
package app.sports.hub

import app.cast.DispatchLambda

suspend fun fixtureDiscovery(activity: tv.mitalin.iptv.ui.sports.SportsHubActivity, from: Long, to: Long, channelIds: List<String>, channelIds2: Set<String>, channelIds3: Set<String>, tag: String?): Any? {
    val service = activity.watchService
    val hasFilter = channelIds2.isNotEmpty() || channelIds3.isNotEmpty() || tag != null
    val filter = activity.events.filter { channelIds.isEmpty() || it.key in channelIds }
    return service.discoverFixtures(from, to, filter, channelIds2, channelIds3, if (hasFilter) tag.orEmpty() else "all")

}
