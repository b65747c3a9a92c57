package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * "Match details" of a guide fixture: closes the fixture's dialog and opens the feed event's
 * page, unless the guide ([scope]) or the filter ([guide]) changed since the list was drawn.
 */
class DetailsClickAction(
    private val activity: SportsHubActivity,
    private val event: SportsEvent,
    private val scope: String,
    private val guide: Triple<*, *, *>,
) : (KeyFilterDialog) -> Unit {
    override fun invoke(dialog: KeyFilterDialog) {
        dialog.dismiss()
        if (activity.isCurrentRequest(scope, guide)) {
            activity.openEvent(event, activity.dayLabelFor(event))
        } else {
            activity.showToast("Your guide or profile changed. Open this list again to check.")
        }
    }
}
