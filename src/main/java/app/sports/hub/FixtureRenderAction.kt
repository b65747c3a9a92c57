/*
 * Opens a popup for one fixture of a discovery result, with a bold title, a "watch on" header and
 * a card that renderGuideRows fills with channel rows. It does this only if the result still
 * matches the current discovery scope and sports filter and the hub feature is enabled; otherwise
 * it shows a toast asking the user to reopen the list. renderGuideRows and the popup's
 * PendingRefreshCanceller receive one shared ObjectRef, which starts out null.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.data.sports.SportsGuideDiscovery
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FixtureRenderAction(
    val result: SportsGuideDiscovery.Result,
    val activity: SportsHubActivity,
    val guide: Triple<*, *, *>,
    val fixture: SportsGuideDiscovery.Fixture,
) : () -> Unit {
    override fun invoke() {
        val feedScope = result.scope
        // Scope and filter are recomputed here, so a result built under an older scope or filter
        // falls through to the toast.
        if (feedScope == activity.getWatchService().discoveryScope() && guide == activity.buildSportsFilter() && activity.isSportsHubFeatureEnabled()) {
            val layout =
                activity.createColumn().apply {
                    addView(activity.createTextView(fixture.title, Color.WHITE, 21f).apply { typeface = Typeface.DEFAULT_BOLD })
                    addView(activity.buildSectionHeader("WATCH ON \u00b7 YOUR CHANNELS"))
                }
            val channelsLayout = activity.createCardLayout().also { layout.addView(it) }
            // Added after the channel card, so the details row sits below it; it is skipped when
            // feedEvent is null.
            fixture.feedEvent?.let { module ->
                layout.addView(
                    activity.buildDrawerRow(
                        "Match details",
                        "Open the sports listing",
                        onClick = DetailsClickAction(activity, module, feedScope, guide),
                    ),
                )
            }
            val guideResultRef = ObjectRef<Any?>().also { it.element = null }
            activity.renderGuideRows(channelsLayout, guideResultRef, fixture, feedScope, guide)
            val popup = activity.showOptionsPopup(layout)
            activity.expandedIds.add(popup)
            @Suppress("UNCHECKED_CAST")
            popup.shownCallback = PendingRefreshCanceller(activity, channelsLayout, guideResultRef as ObjectRef<Runnable?>, popup)

        } else {
            activity.showToast("Your guide or profile changed. Open this list again to check.")
        }
    }
}
