/*
 * Calls SportsHubActivity.updateFavoriteButtons with the stored refs, action and activity whenever
 * the view gains or loses focus. Both branches of [kind] make the same call.
 */
package app.sports.hub

import android.view.View
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class HubFocusListener(private val first: Ref.ObjectRef<Any?>, private val second: Ref.ObjectRef<Any?>, private val action: () -> Unit, private val activity: SportsHubActivity, private val kind: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            0 -> SportsHubActivity.updateFavoriteButtons(first, second, action, activity)
            else -> SportsHubActivity.updateFavoriteButtons(first, second, action, activity)
        }
    }
}
