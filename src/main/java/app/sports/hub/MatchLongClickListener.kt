/*
 * This long-click listener runs preAction, then passes action, the match list and the three shared
 * reference holders to SportsHubActivity.updateStarIcon.
 */
package app.sports.hub

import android.view.View
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class MatchLongClickListener(private val preAction: () -> Unit, private val roundRef: Ref.ObjectRef<*>, private val action: () -> Unit, private val activity: tv.mitalin.iptv.ui.sports.SportsHubActivity, private val indexRef: Ref.ObjectRef<*>, private val matchesList: android.widget.LinearLayout, private val leagueIdRef: Ref.ObjectRef<*>) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        preAction()
        SportsHubActivity.updateStarIcon(action, matchesList, roundRef, indexRef, leagueIdRef, activity)
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }
}
