/*
 * Refreshes the styles of the teams, competitions and sports tabs whenever a view it is attached
 * to gains or loses focus. It passes the three tabs, the shared activeTab holder and the activity
 * to SportsHubActivity.updateTabStyles.
 */
package app.sports.hub

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class TabFocusListener(
    val teamsTab: TextView,
    val compsTab: TextView,
    val sportsTab: TextView,
    val activeTab: ObjectRef<Any?>,
    val activity: SportsHubActivity,
    val mode: Int,
) : View.OnFocusChangeListener {
    /**
     * Takes the same six values with teamsTab, activeTab and activity first and maps them to the
     * primary order, so positional arguments must follow this list.
     */
    constructor(
        teamsTab: TextView,
        activeTab: ObjectRef<Any?>,
        activity: SportsHubActivity,
        compsTab: TextView,
        sportsTab: TextView,
        mode: Int,
    ) : this(teamsTab, compsTab, sportsTab, activeTab, activity, mode)

    /**
     * Neither the view nor hasFocus is passed on; the update receives only the tabs, the holder
     * and the activity.
     */
    override fun onFocusChange(
        view: View,
        hasFocus: Boolean,
    ) {
        when (mode) {
            0 ->
                SportsHubActivity
                    .updateTabStyles(teamsTab, compsTab, sportsTab, activeTab, activity)

            1 ->
                SportsHubActivity
                    .updateTabStyles(teamsTab, compsTab, sportsTab, activeTab, activity)

            2 ->
                SportsHubActivity
                    .updateTabStyles(teamsTab, compsTab, sportsTab, activeTab, activity)

            3 ->
                SportsHubActivity
                    .updateTabStyles(teamsTab, compsTab, sportsTab, activeTab, activity)

            4 ->
                SportsHubActivity
                    .updateTabStyles(teamsTab, compsTab, sportsTab, activeTab, activity)

            else ->
                SportsHubActivity
                    .updateTabStyles(teamsTab, compsTab, sportsTab, activeTab, activity)
        }
    }
}
