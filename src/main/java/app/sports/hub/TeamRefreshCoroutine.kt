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
    refreshedTeams: LinkedHashSet<Any?>,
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
