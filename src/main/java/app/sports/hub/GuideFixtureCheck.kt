/*
 * Wraps activity.isCurrentRequest for one title and guide search triple as a no-argument boolean
 * callback.
 */
package app.sports.hub

import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class GuideFixtureCheck(
    private val activity: SportsHubActivity,
    private val title: String,
    private val guideSearch: Triple<String, String, String>,
) : Function0<Boolean> {

  override fun invoke(): Boolean =
      activity.isCurrentRequest(title, guideSearch)
}
