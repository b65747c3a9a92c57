package app.sports.hub

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Starts the three team refresh coroutines side by side on a scope.
 */
class SportsTeamRefreshJob(
    private val teamId: KeyFilterDialog,
    private val teamList: SportsTeamList,
    private val errors: LinkedHashSet<String>,
    private val counter: Ref.IntRef,
    private val fixturesRef: Ref.ObjectRef<Any?>,
    private val standingsRef: Ref.ObjectRef<Any?>,
    private val team: SportsTeam,
    private val activity: SportsHubActivity,
) {
    /** Kicks off the three concurrent refresh coroutines on [scope]. */
    fun launchRefreshes(scope: CoroutineScope) {
        // launch does not suspend, so this returns before any refresh has finished.
        scope.launch(block = TeamRefreshCoroutine(teamId, teamList, errors, counter, fixturesRef, standingsRef, team, activity))
        scope.launch(block = TeamRefresh(teamId, teamList, errors, counter, fixturesRef, standingsRef, team, activity))
        scope.launch(block = LoadTeamDetailsCoroutine(teamId, teamList, errors, counter, standingsRef, fixturesRef, team, activity))
    }

    companion object {
        /**
         * Shared wrapper for the team refresh coroutines. Runs [block] in its
         * own scope; a timeout or any other exception is recorded as the same
         * generic error message, while a cancellation is rethrown. In `finally`
         * it decrements [counter], and if this team is still open it re-renders
         * the team page.
         */
        suspend fun refreshTeams(errors: LinkedHashSet<String>, counter: Ref.IntRef, activity: SportsHubActivity, teamId: KeyFilterDialog, standingsRef: Ref.ObjectRef<Any?>, teamList: SportsTeamList, team: SportsTeam, fixturesRef: Ref.ObjectRef<Any?>, block: suspend () -> Unit) {
            // TimeoutCancellationException is a subclass of CancellationException, so its clause
            // must stay first; otherwise a timeout would be rethrown instead of recorded.
            try {
                // coroutineScope waits for any children started by block, so a failing child
                // surfaces here as an exception.
                coroutineScope { block() }
            } catch (error: TimeoutCancellationException) {
                errors.add("Some team details could not be refreshed.")
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it reaches the parent, and is not counted as an
                // error.
                throw error
            } catch (error: Exception) {
                // errors is a set, so three failed refreshes still leave one copy of this message.
                errors.add("Some team details could not be refreshed.")
            } finally {
                // finally also runs on cancellation, so each launched refresh lowers counter
                // exactly once.
                counter.element--
                if (activity.dialogRows.contains(teamId)) SportsHubActivity.populateTeamPage(standingsRef, teamList, team, fixturesRef, counter, errors, activity)
            }
        }
    }
}
