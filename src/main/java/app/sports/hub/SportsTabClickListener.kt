/*
 * Two click handlers that pass shared state on to other code instead of doing the work themselves.
 * The tab listener writes a tab name into a shared Ref holder and then redraws the league section.
 * The fixtures, standings and teams holders and their loading flags go through the same Ref
 * objects, so every listener built with them works on one shared state. The guide source listener
 * builds a single-choice dialog and gives all its holders to ConfirmDialogAction, which receives
 * the picked row.
 */
package app.sports.hub

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.organiser.ConfirmDialogAction
import app.organiser.PlaylistOverrides
import app.ui.AlertDialogBuilder
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Switches the active competition tab on a league page: [kind] 0 selects
 * "Standings", 1 selects "Teams" and any other value "Fixtures". The choice is
 * stored in [activeCompTab] and the tab content is rendered again.
 */
class SportsTabClickListener(private val activeCompTab: Ref.ObjectRef<Any?>, private val tabContent: LinearLayout, private val compFixtures: Ref.ObjectRef<Any?>, private val activity: SportsHubActivity, private val loadingFixtures: Ref.BooleanRef, private val chosen: SportsLeague, private val compStandings: Ref.ObjectRef<Any?>, private val loadingStandings: Ref.BooleanRef, private val compTeams: Ref.ObjectRef<Any?>, private val loadingTeams: Ref.BooleanRef, private val fixTab: TextView, private val stdTab: TextView, private val tmsTab: TextView, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // The tab name is stored before the redraw below, which is given this same holder. Any
        // kind other than 0 or 1, for example 2 or -1, falls through to "Fixtures".
        activeCompTab.element = when (kind) {
            0 -> "Standings"
            1 -> "Teams"
            else -> "Fixtures"
        }
        // Every shared holder is passed through, so the redraw sees the data and loading flags
        // left by other tabs' listeners.
        SportsHubActivity.renderLeagueSection(tabContent,
 activeCompTab, compFixtures, activity, loadingFixtures, chosen, compStandings, loadingStandings, compTeams, loadingTeams, fixTab, stdTab, tmsTab)
    }

}

/**
 * Opens the single-choice dialog for picking the guide source in the channel
 * organiser, with the current source preselected.
 */
class GuideSourceClickListener(private val d: PlaylistOverrides, private val searchInput: EditText, private val listView: ListView, private val sourceLabel: TextView, private val statusLabel: TextView, private val sources: List<tv.mitalin.iptv.data.model.Channel>, private val selectedSource: Ref.IntRef, private val selectedRow: Ref.IntRef, private val entriesRef: Ref.ObjectRef<Short?>, private val filteredRef: Ref.ObjectRef<() -> Unit>, private val matchRef: Ref.ObjectRef<() -> Unit>, private val queryRef: Ref.ObjectRef<(() -> Unit)?>,
 private val activity: ChannelOrganiserActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val dialog = AlertDialogBuilder(activity)
        dialog.title = "Guide source"
        // The preselected row is the stored index, which is read as a position in sources.
        dialog.checkedItem = selectedSource.element
        // Names are mapped in the order of sources, so a picked position is also the index of that
        // channel in sources.
        dialog.setSingleChoiceItems(
            sources.map { it.name }.toTypedArray(),
            ConfirmDialogAction(d, searchInput, listView, sourceLabel, statusLabel, sources, selectedSource, selectedRow, entriesRef, filteredRef, matchRef, queryRef, activity),
        )
        dialog.show()
    }
}
