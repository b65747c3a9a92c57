/*
 * Forwards a click to SportsHubActivity.loadReplays, passing the views, event, selected day,
 * dialog, map and Ref holders captured when the listener was built. The class serves two click
 * actions that differ only in the two trailing Boolean flags. Because the Ref holders and the map
 * are passed as the same objects, loadReplays sees their contents as they are at click time, not
 * as they were at construction.
 */
package app.sports.hub

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Every field holds a reference, so views or Ref values changed after construction are what
 * loadReplays receives.
 */
class SportsEventClickListener(
    private val activity: SportsHubActivity,
    private val replaySearch: LinearLayout,
    private val fullChannelSearch: LinearLayout,
    private val watchStatus: TextView,
    private val event: SportsEvent,
    private val selectedDay: String,
    private val dialog: KeyFilterDialog,
    private val latestChoices: Ref.ObjectRef<*>,
    private val rendered: LinkedHashMap<*, *>,
    private val possibleOptions: LinearLayout,
    private val options: LinearLayout,
    private val latestComplete: Ref.BooleanRef,
    private val allowReplay: Boolean,
    private val replayAlternatives: TextView,
    private val expandReplays: Ref.BooleanRef,
    private val primaryWatchBar: LinearLayout,
    private val possibleHeader: TextView,
    private val content: LinearLayout,
    private val remBarView: Ref.ObjectRef<*>,
    private val leagueCard: Ref.ObjectRef<*>,
    private val homeCard: Ref.ObjectRef<*>,
    private val awayCard: Ref.ObjectRef<*>,
    private val teamsFollowRowView: Ref.ObjectRef<*>,
    private val caseId: Int // selects which of the two click actions runs
) : View.OnClickListener {
    /**
     * The clicked view is ignored; the call depends only on the captured values and caseId.
     */
    override fun onClick(view: View?) {
        // caseId 0 passes true then false as the last two arguments, and any other caseId passes
        // false then true; all other arguments are the same.
        when (caseId) {
            0 -> SportsHubActivity.loadReplays(
                activity,
                replaySearch,
                fullChannelSearch,
                watchStatus,
                event,
                selectedDay,
                dialog,
                latestChoices,
                rendered,
                possibleOptions,
                options,
                latestComplete,
                allowReplay,
                replayAlternatives,
                expandReplays,
                primaryWatchBar,
                possibleHeader,
                content,
                remBarView,
                leagueCard,
                homeCard,
                awayCard,
                teamsFollowRowView,
                true,
                false
            )
            else -> SportsHubActivity.loadReplays(
                activity,
                replaySearch,
                fullChannelSearch,
                watchStatus,
                event,
                selectedDay,
                dialog,
                latestChoices,
                rendered,
                possibleOptions,
                options,
                latestComplete,
                allowReplay,
                replayAlternatives,
                expandReplays,
                primaryWatchBar,
                possibleHeader,
                content,
                remBarView,
                leagueCard,
                homeCard,
                awayCard,
                teamsFollowRowView,
                false,
                true
            )
        }
    }
}
