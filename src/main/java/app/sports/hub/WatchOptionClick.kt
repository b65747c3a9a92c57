/*
 * Click action for a watch option. A non-live kind opens the given URL directly. A live kind
 * launches the option through the activity, with a GuideFixtureCheck built from autoScreenId and
 * the launch reference as its continue check.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsWatchKind
import tv.mitalin.iptv.data.sports.SportsWatchOption
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class WatchOptionClick(
    private val kind: SportsWatchKind,
    private val activity: SportsHubActivity,
    private val option: SportsWatchOption,
    private val useTivimateUrl: String,
    private val autoScreenId: String,
    private val launchReference: Triple<String, String, String>,
) : Function0<Unit> {

  override fun invoke(): Unit {
    if (kind != SportsWatchKind.LIVE) {
      activity.openWatchUrl(useTivimateUrl)
    } else {
      val updated = option.copy(kind = SportsWatchKind.LIVE)
      activity.launchWatchOption(
          updated,
          shouldContinue = GuideFixtureCheck(activity, autoScreenId, launchReference))
    }
  }

}
