package app.sports.hub

import app.cast.DispatchLambda

suspend fun fixtureDiscovery(activity: tv.mitalin.iptv.ui.sports.SportsHubActivity, from: Long, to: Long, channelIds: List<String>, channelIds2: Set<String>, channelIds3: Set<String>, tag: String?): Any? {
    val service = activity.sportsWatchService
    // hasFilter is false only when both sets are empty and the tag is null.
    val hasFilter = channelIds2.isNotEmpty() || channelIds3.isNotEmpty() || tag != null
    val filter = DispatchLambda(channelIds3, channelIds2, tag, 19)
    return service.discoverGuideFixtures(from, to, channelIds, hasFilter, filter)
}
