package app.sports.hub

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * The team page's results refresh as the coroutine block [SportsTeamRefreshJob] launches: the
 * team's past results are appended to [fixturesRef] and the page is redrawn once it ends.
 */
class TeamRefresh(
    private val dialog: KeyFilterDialog,
    private val teamList: SportsTeamList,
    private val errors: LinkedHashSet<String>,
    private val counter: Ref.IntRef,
    private val fixturesRef: Ref.ObjectRef<Any?>,
    private val detailsRef: Ref.ObjectRef<Any?>,
    private val team: SportsTeam,
    private val activity: SportsHubActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SportsTeamRefreshJob.refreshTeams(errors, counter, activity, dialog, fixturesRef, teamList, team, detailsRef) {
            val results = activity.sportsProvider.teamResults(team)
            @Suppress("UNCHECKED_CAST")
            fixturesRef.element = (fixturesRef.element as Collection<Any?>) + results
            activity.channelRows[team.id] = results
        }
    }
}
