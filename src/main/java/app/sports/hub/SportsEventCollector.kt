/*
 * This collector watches a flow of SportsEvent updates. While the watch-options popup for one
 * event is showing, it rebuilds that popup once the watch service reports the event's options
 * complete. It holds no state of its own: the popup's views, shared Ref cells and option cache are
 * passed straight through to SportsHubActivity.refreshWatchOptions. The star-typed refs and map
 * are first cast to the types that call expects.
 */
package app.sports.hub

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsWatchOption

import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class SportsEventCollector(
    private val event: SportsEvent,
    private val popup: KeyFilterDialog,
    private val hubActivity: SportsHubActivity,
    private val region: String,
    private val statusView: TextView,
    private val container: LinearLayout,
    private val leftRef: Ref.ObjectRef<*>,
    private val leftFlag: Ref.BooleanRef,
    private val isLive: Boolean,
    private val titleView: TextView,
    private val rightFlag: Ref.BooleanRef,
    private val rowLayout: LinearLayout,
    private val cache: LinkedHashMap<*, *>,
    private val footerLayout: LinearLayout,
    private val footerView: TextView,
    private val headerLayout: LinearLayout,
    private val refU: Ref.ObjectRef<*>,
    private val refV: Ref.ObjectRef<*>,
    private val refW: Ref.ObjectRef<*>,
    private val refX: Ref.ObjectRef<*>,
    private val refY: Ref.ObjectRef<*>
) : FlowCollector<SportsEvent> {

    override suspend fun emit(value: SportsEvent) {
        // Updates for other events, and any that arrive after the popup is dismissed, are ignored.
        if (value.key == event.key && popup.isShowing) {
            if (!hubActivity.isSportsHubFeatureEnabled()) return
            val watchService = hubActivity.getWatchService()
            val isReplay = hubActivity.gamesFilter == "Replays"
            // The Replays filter is passed as the replay flag. Until this check succeeds, the
            // popup and the status view are left as they are.
            if (watchService.isComplete(event, region, isReplay)) {
                val options = hubActivity.buildWatchOptions(event, region)
                // The refs and cache arrive star-typed, and these casts are unchecked. They must
                // already hold the element types named here, or a wrong type only shows up when a
                // value is read.
                @Suppress("UNCHECKED_CAST")
                SportsHubActivity.refreshWatchOptions(
                    popup,
                    hubActivity,
                    container,
                    leftRef as Ref.ObjectRef<String?>,
                    leftFlag,
                    isLive,
                    titleView,
                    rightFlag,
                    event,
                    rowLayout,
                    cache as MutableMap<SportsWatchOption?, Any?>,
                    footerLayout,
                    footerView,
                    statusView,
                    headerLayout,
                    refU as Ref.ObjectRef<SportsWatchOption?>,
                    refV as Ref.ObjectRef<SportsWatchOption?>,
                    refW as Ref.ObjectRef<LinearLayout?>,
                    refX as Ref.ObjectRef<TextView?>,
                    refY as Ref.ObjectRef<TextView?>,
                    options,
                    complete = true
                )
                // The status view is hidden only after the complete options have been drawn.
                // Incomplete results leave it visible.
                statusView.visibility = View.GONE
            }
        }
    }
}
