/*
 * loadTeamDetails passes its arguments to SportsTeamRefreshJob.refreshTeams, with a callback that
 * shows the team's details through detailRef. LoadTeamDetailsCoroutine holds those same arguments
 * so the call can run as a suspend block that takes a CoroutineScope.
 */
package app.sports.hub

import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal suspend fun loadTeamDetails(
    dialog: KeyFilterDialog, detailsHolder: SportsTeamList, seenTeams: LinkedHashSet<String>,

    loadingVersion: Ref.IntRef, detailRef: Ref.ObjectRef<Any?>, sectionRef: Ref.ObjectRef<Any?>,
    team: SportsTeam, context: SportsHubActivity
) {
    // The argument order here differs from this function's own parameter order.
    SportsTeamRefreshJob.refreshTeams(
        seenTeams, loadingVersion, context, dialog, sectionRef, detailsHolder, team, detailRef
    ) {
        context.showTeamDetails(team, detailRef)
    }
}

/** The team page's details refresh as the coroutine block [SportsTeamRefreshJob] launches. */
class LoadTeamDetailsCoroutine(
    private val dialog: KeyFilterDialog,
    private val teamList: SportsTeamList,
    private val errors: LinkedHashSet<String>,
    private val counter: Ref.IntRef,
    private val detailsRef: Ref.ObjectRef<Any?>,
    private val fixturesRef: Ref.ObjectRef<Any?>,
    private val team: SportsTeam,
    private val activity: SportsHubActivity,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /**
     * The scope is ignored, and fields map by position: errors becomes seenTeams, counter becomes
     * loadingVersion and fixturesRef becomes sectionRef.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) =
        loadTeamDetails(dialog, teamList, errors, counter, detailsRef, fixturesRef, team, activity)
}
