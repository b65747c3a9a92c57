/*
 * Builds a SportsTeamRefreshJob from the dialog, team list, selected ids, counter, start and end
 * day holders, team and activity. It then runs the job's refreshes inside a coroutine scope and
 * returns only when they have all ended.
 */
package app.sports.hub

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SportsTeamLoader(
    private val eventDialog: KeyFilterDialog,
    private val repository: SportsTeamList,
    private val selectedIds: LinkedHashSet<String>,
    private val counter: Ref.IntRef,
    private val startDay: Ref.ObjectRef<Any?>,
    private val endDay: Ref.ObjectRef<Any?>,
    private val team: SportsTeam,
    private val activity: SportsHubActivity
) {
    suspend operator fun invoke() {
        val refreshJob = SportsTeamRefreshJob(
            eventDialog,
            repository,
            selectedIds,
            counter,
            startDay,
            endDay,
            team,
            activity
        )
        // runs the refresh in a child scope and waits for it to finish
        coroutineScope {
            // launchRefreshes receives this scope, so coroutines it starts are children; a failure
            // in one cancels the rest and is rethrown here.
            refreshJob.launchRefreshes(this)

        }
    }
}
