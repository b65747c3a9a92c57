/*
 * Fetches streams for the activity's content, passing true until autoplayDone is set.
 */
package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

internal suspend fun fetchStreams(activity: AddonStreamsActivity) =
    activity.addonRepository.streams(activity.contentType, activity.contentId, !activity.autoplayDone)
