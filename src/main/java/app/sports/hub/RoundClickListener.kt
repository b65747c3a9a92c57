/*
 * A click listener that steps a shared round number down (mode 0) or up (any other mode), then
 * reloads that matchday for the league. The round is held in an IntRef, so every listener given
 * the same IntRef sees each other's changes.
 */
package app.sports.hub

import android.view.View
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class RoundClickListener(private val roundNum: Ref.IntRef, private val statusView: android.widget.TextView, private val matchesList: android.widget.LinearLayout, private val roundTitle: android.widget.TextView, private val activity: tv.mitalin.iptv.ui.sports.SportsHubActivity, private val leagueId: String, private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when(mode) {
            0 -> {
                when {
                    // The round never drops below 1: at round 1 a back click does nothing and
                    // reloads nothing.
                    this.roundNum.element > 1 -> {
                        // The decrement comes before loadMatchday, so the reload gets the new
                        // round; for example, 3 becomes 2.
                        this.roundNum.element--
                        SportsHubActivity.loadMatchday(this.statusView, this.matchesList, this.roundTitle, this.activity, this.leagueId, this.roundNum.element)
                    }
                }
            }
            else -> {
                this.roundNum.element++
                SportsHubActivity.loadMatchday(this.statusView, this.matchesList, this.roundTitle, this.activity, this.leagueId, this.roundNum.element)
            }
        }
    }
}
