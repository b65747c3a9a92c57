/*
 * A no-argument callback that flips whether the user follows one team and then redraws the follow
 * UI around it. When invoked it stores the team record in preferences, toggles the follow flag,
 * writes a confirmation into the follow label, refreshes the follow counts, rebuilds the team rail
 * and reruns tab selection. The views and shared Ref holders it receives are handed on unchanged
 * to bindTeamRail, so the rebuilt rail works on the same state as the screen.
 */
package app.sports.hub

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FollowTeamAction(
    private val badgeOverride: String?,
    private val team: SportsTeam,
    private val activity: SportsHubActivity,
    private val followLabel: TextView,
    private val subtitleView: TextView,
    private val infoView: TextView,
    private val contentLayout: LinearLayout,
    private val homeRef: Ref.ObjectRef<Any?>,
    private val awayRef: Ref.ObjectRef<Any?>,
    private val sportRef: Ref.ObjectRef<Any?>,
    private val leagueRef: Ref.ObjectRef<Any?>,
    private val searchField: EditText,
    private val refreshFlag: Ref.BooleanRef,
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        val teamOnly = this.badgeOverride
        // Only fill in the badge when the team has none of its own
        val teamToStore = if (teamOnly != null) {
            val any = this.team.badge
            val conditionValue: Boolean
            // A null or blank badge counts as missing: with badge "" and override "x" the stored
            // copy gets "x", while an existing badge is kept and the override is ignored.
            if (any == null || any.isBlank()) {
                conditionValue = true
            } else {
                conditionValue = false
            }
            if (conditionValue) this.team.copy(badge = teamOnly) else this.team
        } else {
            this.team
        }
        // The record is stored before the toggle; toggling uses the original id, which the copy
        // shares because only the badge differs.
        this.activity.preferences.rememberTeam(teamToStore)
        this.activity.preferences.toggleTeam(this.team.id)
        var friendlyName = SportsHubActivity.normalizeText(this.team.name)
        // Read after the toggle, so it shows the new state: toggling an unfollowed team yields
        // "Following " plus the normalised name.
        var message = if (activity.preferences.follows(this.team.id)) "Following " else "Stopped following "
        var followState = message + friendlyName
        SportsHubActivity.setCheckedText(this.followLabel, followState)
        SportsHubActivity.updateFollowCounts(this.activity, this.subtitleView, this.infoView)
        // The final argument is passed as null here.
        SportsHubActivity.bindTeamRail(
            this.contentLayout,
            this.homeRef,
            this.awayRef,
            this.activity,
            this.sportRef,
            this.leagueRef,
            this.searchField,
            this.followLabel,
            this.subtitleView,
            this.infoView,
            this.refreshFlag,
            null,
        )
        SportsHubActivity.onTabSelected(this.refreshFlag, this.activity)
    }
}
