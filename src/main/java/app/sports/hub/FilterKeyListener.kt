/*
 * Moves D-pad focus across a row of filter views. Left and right step to the neighbouring view by
 * index and stop at either end without wrapping. Down jumps to the tab named by the shared
 * selection reference, and up goes to a fixed target only when the activity is not premium.
 */
package app.sports.hub

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class FilterKeyListener(
    private val index: Int,
    private val filterViews: ArrayList<View>,
    private val activity: SportsHubActivity,
    private val upTarget: TextView,
    private val selectedRef: Ref.ObjectRef<String>,
    private val teamTab: TextView,
    private val competitionTab: TextView,
    private val liveTab: TextView,
) : View.OnKeyListener {

  override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
    // Only key-down is handled; key-up and other actions return false.
    if (event.action == KeyEvent.ACTION_DOWN) {
      if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
          if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
            if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
              return false
            }
            // Move down to the active tab
            val activeTab = when (selectedRef.element) {
                "Teams" -> teamTab
                "Competitions" -> competitionTab
                else -> liveTab
            }
            activeTab.requestFocus()
            return true
          }
          // Up is consumed even for premium users, so focus stays where it is instead of being
          // moved by the system.
          if (!activity.isPremium()) {
            upTarget.requestFocus()
          }
          return true
        }
        // Left and right also return true at the row ends, so focus cannot leave the row sideways.
        if (index < filterViews.lastIndex) {
          filterViews[index + 1].requestFocus()
        }
        return true
      } else {
        if (index > 0) {
          filterViews[index - 1].requestFocus()
        }
        return true
      }
    }
    return false
  }
}
