/*
 * Keeps a filter row's backgrounds in step with focus. Each focus change, gained or lost, passes
 * the action, the container and the shared ObjectRef holders to
 * SportsHubActivity.updateRowBackgrounds, and a gain also scrolls the header's parent to the top.
 * Because the holders are passed rather than their contents, the update gets whatever they hold
 * when focus changes, not what they held when the listener was built.
 */
package app.sports.hub

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FilterFocusListener(
    val action: () -> Unit,
    val activeTab: ObjectRef<Any?>,
    val activeCompTab: ObjectRef<Any?>,
    val container: LinearLayout,
    val activeFilter: ObjectRef<Any?>,
    val activity: SportsHubActivity,
    val header: LinearLayout,
    val mode: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(
        view: View,
        hasFocus: Boolean,
    ) {
        when (mode) {
            0 -> {
                SportsHubActivity.updateRowBackgrounds(
                    action,
                    container,
                    activeTab,
                    activeCompTab,
                    activeFilter,
                    activity,
                )
                // Only a gain scrolls; losing focus restyles without moving anything.
                if (hasFocus) {
                    SportsHubActivity.scrollParentToTop(header)
                }
            }

            else -> {
                SportsHubActivity.updateRowBackgrounds(
                    action,
                    container,
                    activeTab,
                    activeCompTab,
                    activeFilter,
                    activity,
                )
                if (hasFocus) {
                    SportsHubActivity.scrollParentToTop(header)
                }
            }
        }
    }
}
