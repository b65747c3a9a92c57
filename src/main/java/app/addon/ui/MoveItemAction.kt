package app.addon.ui

import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Kind 0 moves focus inside a card row; any other kind opens a team's results on the sports hub. */
class MoveItemAction(private val owner: Any, private val kind: Int, private val target: Any) : (Any?, Any?, Any?) -> Any? {
    /**
     * These parameter names fit kind 0 only. For other kinds the three values are a team name, an
     * optional query and a count.
     */
    override fun invoke(oldPosition: Any?, newPosition: Any?, itemCount: Any?): Any? {
        return when (kind) {
            0 -> {
                oldPosition as Number
                val position = (newPosition as Number).toInt()
                val keepFocus = itemCount as Boolean
                val adapter = owner as CardRowAdapter
                val rowKey = (target as BrowseRow).key
                // The row index is looked up by key when the action runs, so it is -1 if the row
                // is gone.
                adapter.moveFocusTo(adapter.rows.indexOfFirst { it.key == rowKey }, position, keepFocus)
                Unit
            }
            else -> {
                val name = oldPosition as String
                val query = newPosition as String?
                val count = (itemCount as Number).toInt()
                val sport = (target as SportsTeam).sport
                val activity = owner as SportsHubActivity
                activity.showTeamResults(false, name, count, activity.buildTeamQuery(null, name, sport, query))
            }
        }
    }
}
