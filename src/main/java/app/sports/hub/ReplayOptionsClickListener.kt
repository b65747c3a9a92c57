/*
 * Handles a click on the replay alternatives by switching the shared expand flag on and redrawing
 * the event's watch options. Every view and card holder is passed straight through to
 * SportsHubActivity.refreshWatchOptions, which gets the same Ref objects the screen built. A
 * change made through those refs is therefore seen by later renders and key listeners. The choices
 * drawn are the last ones stored in latestChoices and latestComplete, so the click redraws from
 * those stored values.
 */
package app.sports.hub

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsWatchOption
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import java.util.LinkedHashMap

/**
 * The Ref holders are shared, not copied, so they always hold the latest value that any holder of
 * the same ref assigned.
 */
class ReplayOptionsClickListener(
    private val expandReplays: Ref.BooleanRef,
    private val latestChoices: Ref.ObjectRef<List<SportsWatchOption>?>,
    private val latestComplete: Ref.BooleanRef,
    private val dialog: KeyFilterDialog,
    private val activity: SportsHubActivity,
    private val options: LinearLayout,
    private val showReplays: Boolean,
    private val replayAlternatives: TextView,
    private val event: SportsEvent,
    private val primaryWatchBar: LinearLayout,
    private val rendered: LinkedHashMap<*, *>,
    private val possibleOptions: LinearLayout,
    private val possibleHeader: TextView,
    private val watchStatus: TextView,
    private val content: LinearLayout,
    private val remBarView: Ref.ObjectRef<View?>,
    private val leagueCard: Ref.ObjectRef<SplitEntityCard?>,
    private val homeCard: Ref.ObjectRef<SplitEntityCard?>,
    private val awayCard: Ref.ObjectRef<SplitEntityCard?>,
    private val teamsFollowRowView: Ref.ObjectRef<View?>,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Set before the refresh so refreshWatchOptions, which receives this ref, draws the
        // replays expanded.
        expandReplays.element = true
        SportsHubActivity.refreshWatchOptions(
            dialog = dialog,
            activity = activity,
            options = options,
            latestChoices = latestChoices,
            latestComplete = latestComplete,
            showReplays = showReplays,
            replayAlternatives = replayAlternatives,
            expandReplays = expandReplays,
            event = event,
            primaryWatchBar = primaryWatchBar,
            rendered = rendered,
            possibleOptions = possibleOptions,
            possibleHeader = possibleHeader,
            watchStatus = watchStatus,
            content = content,
            remBarView = remBarView,
            leagueCard = leagueCard,
            homeCard = homeCard,
            awayCard = awayCard,
            teamsFollowRowView = teamsFollowRowView,
            choices = latestChoices.element,
            complete = latestComplete.element,
        )
    }
}
