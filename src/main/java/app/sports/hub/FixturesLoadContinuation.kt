/*
 * Finishes a league fixtures load by fetching upcoming events, merging them into the shared event
 * list, clearing the loading flag and redrawing the league section only while the dialog shows the
 * Fixtures tab. The Ref holders are shared with the renderer, so writes here reach it.
 */
package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FixturesLoadContinuation(
    val eventsRef: Ref.ObjectRef<List<SportsEvent>>,
    val loadingFlag: Ref.BooleanRef,
    val progressDialog: KeyFilterDialog,
    val tabRef: Ref.ObjectRef<String>,
    val activity: SportsHubActivity,
    val league: SportsLeague,
    val container: LinearLayout,
    val selectedRef: Ref.ObjectRef<SportsEvent?>,
    val errorFlag: Ref.BooleanRef,
    val teamRef: Ref.ObjectRef<SportsTeam?>,
    val flagRef: Ref.BooleanRef,
    val titleView: TextView,
    val subtitleView: TextView,
    val emptyView: TextView
) {
    suspend fun invoke(scope: CoroutineScope) {
        val result = try {
            activity.sportsProvider.upcoming(null, league.id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList<SportsEvent>()
        }

        // Existing events come first, so a duplicate key keeps the older entry: [A,B] plus [B',C]
        // gives [A,B,C].
        eventsRef.element = (eventsRef.element + result).distinctBy { it.canonicalIdentityKey() }
        loadingFlag.element = false

        if (progressDialog.isShowing &&
            tabRef.element == "Fixtures"
        ) {
            SportsHubActivity.renderLeagueSection(
                container, tabRef, eventsRef, activity, loadingFlag,
                league, selectedRef, errorFlag, teamRef, flagRef,
                titleView, subtitleView, emptyView
            )
        }
    }
}
