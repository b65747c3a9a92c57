package app.sports.hub

import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal suspend fun loadTeamDetails(
    dialog: KeyFilterDialog, detailsHolder: TeamDetailsHolder, seenTeams: LinkedHashSet<String>,
    loadingVersion: Ref.IntRef, detailRef: Ref.ObjectRef<Any?>, sectionRef: Ref.ObjectRef<Any?>,
    team: SportsTeam, context: SportsHubActivity
) {
    // showTeamDetails is passed to refreshTeams as its trailing callback, and refreshTeams decides
    // when it runs.
    SportsTeamRefreshJob.refreshTeams(
        seenTeams, loadingVersion, context, dialog, sectionRef, detailsHolder, team, detailRef
    ) {
        context.showTeamDetails(team, detailRef)
    }
}
