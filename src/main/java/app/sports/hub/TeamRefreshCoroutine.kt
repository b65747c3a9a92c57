package app.sports.hub

import kotlin.jvm.internal.Ref
import java.util.LinkedHashSet
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * followedKeys must hold a Collection, or the loader's cast fails.
 */
suspend fun runTeamRefresh(
    hub: SportsHubActivity,
    team: SportsTeam,
    followedKeys: Ref.ObjectRef<Any?>,
    favorites: KeyFilterDialog,
    allLeagues: SportsTeamList,
    refreshedTeams: LinkedHashSet<String>,

    queuedTeams: Ref.IntRef,
    activeTeamRefreshJob: Ref.ObjectRef<Any?>,
) {
    // Loads the team's schedule and appends it to the collected list
    val loadSchedule: suspend () -> Unit = {
        val schedule = hub.sportsProvider.teamSchedule(team)
        followedKeys.element = (followedKeys.element as Collection<Any?>) + schedule
        SportsHubActivity.refreshFollowedTeams(hub, schedule)
    }
    // The loader is passed on, not run here, so refreshTeams decides whether and when the schedule
    // loads.
    SportsTeamRefreshJob.refreshTeams(refreshedTeams, queuedTeams, hub, favorites, followedKeys, allLeagues, team, activeTeamRefreshJob, loadSchedule)
}

/**
 * The team page's schedule refresh as the coroutine block [SportsTeamRefreshJob] launches: the
 * schedule is appended to [fixturesRef] and the page is redrawn once the refresh ends.
 */
class TeamRefreshCoroutine(
    private val dialog: KeyFilterDialog,
    private val teamList: SportsTeamList,
    private val errors: LinkedHashSet<String>,
    private val counter: Ref.IntRef,
    private val fixturesRef: Ref.ObjectRef<Any?>,
    private val detailsRef: Ref.ObjectRef<Any?>,
    private val team: SportsTeam,
    private val activity: SportsHubActivity,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) =
        runTeamRefresh(activity, team, fixturesRef, dialog, teamList, errors, counter, detailsRef)
}
