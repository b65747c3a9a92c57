/*
 * Click handler that toggles a team's follow state in preferences and refreshes the follow hub. It
 * shows a message, updates the follow counts, marks follows as changed, rebuilds the team rail and
 * finally re-renders hub content. Shared state is passed as Ref holders, so the rail rebuild and
 * later renders all read the same tab, query, sport and render callback.
 */
package app.sports.hub

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.Ref.BooleanRef
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class TeamFollowClickListener(
    private val activity: SportsHubActivity,
    private val team: SportsTeam,
    private val position: Int,
    private val renderHubContent: Ref.ObjectRef<(resetScroll: Boolean) -> Unit>,
    private val feedbackBanner: TextView,
    private val doneButton: TextView,
    private val footerHint: TextView,
    private val followHubDirty: BooleanRef,
    private val yourTeamsContainer: LinearLayout,
    private val activeTab: Ref.ObjectRef<String?>,
    private val searchQuery: Ref.ObjectRef<String?>,
    private val selectedSport: Ref.ObjectRef<String?>,
    private val searchInput: EditText,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.getPreferences().toggleTeam(team.id)
        SportsHubActivity.setCheckedText(
            feedbackBanner,
            "Stopped following ${SportsHubActivity.normalizeText(team.name)}"
        )
        SportsHubActivity.updateFollowCounts(activity, doneButton, footerHint)
        SportsHubActivity.markFollowsChanged(followHubDirty, activity)

        SportsHubActivity.bindTeamRail(
            container = yourTeamsContainer,
            activeTab = activeTab,
            searchQuery = searchQuery,
            activity = activity,
            selectedSport = selectedSport,
            renderHubContent = renderHubContent,
            searchInput = searchInput,
            feedbackBanner = feedbackBanner,
            doneButton = doneButton,
            footerHint = footerHint,
            followHubDirty = followHubDirty,
            restoreTeamId = position.coerceAtLeast(0)
        )
        // The callback is read from the Ref at click time, so whichever renderer is stored then is
        // called. Passing false keeps the scroll position.
        renderHubContent.element.invoke(false)
    }
}
