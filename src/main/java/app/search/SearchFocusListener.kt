/*
 * Records in the activity which view last gained focus: focusId 0 stores the profile avatar id,
 * any other value stores the clear-search button id, and losing focus changes nothing.
 */
package app.search

import android.view.View
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchFocusListener(
    private val activity: SearchActivity,
    private val focusId: Int,
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (focusId) {
            0 -> {
                if (hasFocus) { activity.focusedViewId = R.id.profile_avatar }
            }
            else -> {
                if (hasFocus) { activity.focusedViewId = R.id.btn_clear_search }
            }
        }
    }
}
