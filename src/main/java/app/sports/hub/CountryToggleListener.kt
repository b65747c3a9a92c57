/*
 * Flips one country's key in the shared expanded set, then redraws the whole team browser through
 * reloadSportsData. All the other view and Ref holders pass through untouched. They are the hub's
 * own, so the redraw sees whatever state the hub's other listeners have changed.
 */
package app.sports.hub

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * A country row of the follow hub's team browser: a click folds its teams away or unfolds
 * them, and the hub is drawn again with the row focused ([tagKey]).
 */
class CountryToggleListener(
    private val expandedCountries: Set<String>,
    private val country: String,
    private val tagKey: String,
    private val generation: Ref.IntRef,
    private val countryRef: Ref.ObjectRef<Any?>,
    private val activeTab: Ref.ObjectRef<Any?>,
    private val chosenSport: Ref.ObjectRef<Any?>,
    private val searchQuery: Ref.ObjectRef<Any?>,
    private val activity: SportsHubActivity,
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
    private val expandedLeagues: Set<String>,
    private val leagueTeams: Map<String, List<SportsTeam>>,
    private val loadingLeagues: Set<String>,
    private val dialogRef: Ref.ObjectRef<Any?>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The cast does no check. The hub must hand over a set that can be changed in place, so
        // that every holder of the set sees the change.
        @Suppress("UNCHECKED_CAST")
        val expanded = expandedCountries as MutableSet<String>
        // remove returns true only if the country was unfolded, which folds it. Otherwise add
        // unfolds it.
        if (!expanded.remove(country)) expanded.add(country)
        // The redraw comes after the toggle so that it reads the new set. The arguments are in the
        // same order as LeagueSelectListener's call.
        SportsHubActivity.reloadSportsData(
            generation, chosenSport, activeTab, countryRef, searchQuery, activity, remoteTeams, feedback, doneButton, content,
            renderRef, searchField, hint, followsChanged, closed, yourTeams, expandedLeagues, leagueTeams, loadingLeagues,
            expandedCountries, dialogRef, tagKey,
        )
    }
}
