/*
 * Loads one team's data in a child scope through TeamDataLoader, which sets a shared BooleanRef
 * when something changed. Only then, and only on the My Teams tab, are the team card and possibly
 * the fallback card redrawn. The job for this team is always cleared from badgeCache2 at the end.
 */
package app.sports.hub

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class TeamSelectionCoroutine(
    private val activity: SportsHubActivity,
    private val team: SportsTeam,
    private val fallbackTeam: SportsTeam,
    private val sportName: String,
    private val tabName: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is read before loading so the finally block can compare it with the job stored for
        // this team.
        val existingJob = scope.coroutineContext[Job]
        try {
            val changed = Ref.BooleanRef()
            coroutineScope(TeamDataLoader(activity, team, changed, fallbackTeam, sportName, tabName))

            if (changed.element && activity.currentTab == "My Teams") {
                activity.refreshMyTeamCard(team.id)
                val selectedKey = activity.selectedTeamKey
                // The fallback card is redrawn only when no team is selected or the fallback is
                // selected, and no team load is running. A cached copy is preferred over the
                // passed fallback.
                if (selectedKey == null || selectedKey == fallbackTeam.id) {
                    val notLoading = !activity.isTeamLoading()
                    if (notLoading) {
                        val cachedTeam = activity.teamCache[fallbackTeam.id]
                        activity.renderMyTeamCard(cachedTeam ?: fallbackTeam)
                    }
                }
            }
        } finally {
            // Drop the registered job only if it is still this coroutine's job.
            val currentJob = activity.badgeCache2[team.id]
            val isOwnJob = existingJob != null && currentJob === existingJob
            if (isOwnJob) {
                activity.badgeCache2.remove(team.id)
            }
        }
    }
}
