/*
 * Handles a click on a competition row. It changes the shared expanded set, may start an
 * asynchronous team load, and redraws at once. The redraw does not wait for the load: it sees the
 * id in loadingLeagues and no cached teams. The coroutine later stores the teams, clears the mark,
 * and redraws again if the dialog is still showing.
 */
package app.sports.hub

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * A competition row of the follow hub: a click folds its teams away, or unfolds them, loading
 * them first ([LoadLeagueTeamsCoroutine]) when the hub has none yet. The hub is then drawn again
 * with the row focused ([tagKey]). The holders are the hub's own, shared with its listeners.
 */
class LeagueSelectListener(
    private val isExpanded: Boolean,
    private val expandedLeagues: Set<String>,
    private val league: SportsLeague,
    private val tagKey: String,
    private val leagueTeams: Map<String, List<SportsTeam>>,
    private val loadingLeagues: Set<String>,
    private val activity: SportsHubActivity,
    private val generation: Ref.IntRef,
    private val countryRef: Ref.ObjectRef<Any?>,
    private val activeTab: Ref.ObjectRef<Any?>,
    private val chosenSport: Ref.ObjectRef<Any?>,
    private val searchQuery: Ref.ObjectRef<Any?>,
    private val remoteTeams: Ref.ObjectRef<Any?>,
    private val doneButton: TextView,
    private val hint: TextView,
    private val yourTeams: LinearLayout,
    private val renderRef: Ref.ObjectRef<Any?>,
    private val searchField: EditText,
    private val feedback: TextView,
    private val followsChanged: Ref.BooleanRef,
    private val closed: Ref.BooleanRef,
    private val content: LinearLayout,
    private val expandedCountries: Set<String>,
    private val dialogRef: Ref.ObjectRef<Any?>,
) : View.OnClickListener {
    /**
     * This covers the casts of the hub's set and map, which must be mutable because they are
     * changed in place.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        val expanded = expandedLeagues as MutableSet<String>
        // The code goes by the state captured when the row was built, not by the set, so the click
        // matches what the row showed.
        if (isExpanded) {
            // Any teams cached in leagueTeams stay, so unfolding later needs no new load.
            expanded.remove(league.id)
        } else {
            expanded.add(league.id)
            // No load starts when the teams are cached or a load is already running. For example,
            // a second click before the load ends finds the id still in loadingLeagues and starts
            // no second coroutine.
            if (leagueTeams[league.id] == null && league.id !in loadingLeagues) {
                (loadingLeagues as MutableSet<String>).add(league.id)
                // The mark is set before the launch so the redraw below already sees it.
                // lifecycleScope cancels the load if the activity is destroyed.
                activity.lifecycleScope.launch(block = LoadLeagueTeamsCoroutine(
                    activity, leagueTeams as MutableMap<String, List<SportsTeam>>, league, loadingLeagues as MutableSet<String>, closed,
                    dialogRef as Ref.ObjectRef<KeyFilterDialog?>, tagKey, generation, chosenSport, activeTab, countryRef, searchQuery,
                    remoteTeams, feedback, doneButton, content, renderRef, searchField, hint, followsChanged, yourTeams,
                    expandedLeagues, expandedCountries,
                ))
            }
        }
        // The arguments are in the same order as in CountryToggleListener's call and the
        // coroutine's redraw.
        SportsHubActivity.reloadSportsData(
            generation, chosenSport, activeTab, countryRef, searchQuery, activity, remoteTeams, feedback, doneButton, content,
            renderRef, searchField, hint, followsChanged, closed, yourTeams, expandedLeagues, leagueTeams, loadingLeagues,
            expandedCountries, dialogRef, tagKey,
        )
    }
}
