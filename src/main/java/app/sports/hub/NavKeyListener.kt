/*
 * Handles D-pad up and down between an event layout and a list layout, in one of two mirrored
 * modes picked by the constructor. Both modes consume only the key-down of up and down. The refs
 * are read at key time, so they reflect whatever the activity has stored in them since
 * construction. Down walks a chain of candidates: a visible layout or a resolved main layout, then
 * a split card's main button, then the activity's next-focusable search. The first non-null
 * candidate gets focus.
 */
package app.sports.hub

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class NavKeyListener private constructor(
    private val mode: Int,
    private val activity: SportsHubActivity,
    private val eventLayout: LinearLayout,
    private val upEventRef: Ref.ObjectRef<*>,
    private val listLayout: LinearLayout,
    private val downEventRef: Ref.ObjectRef<*>,
    private val confirmActionRef: Ref.ObjectRef<*>,
    private val downTeamRef: Ref.ObjectRef<*>,
    private val tabRef: Ref.ObjectRef<*>,
) : View.OnKeyListener {

  constructor(
      upEventRef: Ref.ObjectRef<*>,
      downEventRef: Ref.ObjectRef<*>,
      eventLayout: LinearLayout,
      confirmActionRef: Ref.ObjectRef<*>,
      downTeamRef: Ref.ObjectRef<*>,
      tabRef: Ref.ObjectRef<*>,
      listLayout: LinearLayout,
      activity: SportsHubActivity,
  ) : this(0, activity, eventLayout, upEventRef, listLayout, downEventRef, confirmActionRef, downTeamRef, tabRef)

  constructor(
      activity: SportsHubActivity,
      eventLayout: LinearLayout,
      upEventRef: Ref.ObjectRef<*>,
      listLayout: LinearLayout,
      downEventRef: Ref.ObjectRef<*>,
      confirmActionRef: Ref.ObjectRef<*>,
      downTeamRef: Ref.ObjectRef<*>,
      tabRef: Ref.ObjectRef<*>,
  ) : this(1, activity, eventLayout, upEventRef, listLayout, downEventRef, confirmActionRef, downTeamRef, tabRef)

  override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
    // In mode 1, from the second constructor, down tries the down-event and confirm refs first. Up
    // scrolls the list layout to the top and focuses the first focusable view in the event layout.
    if (mode != 0) {
      if (event.action == KeyEvent.ACTION_DOWN) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
          if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false
          }
          var target: View? = SportsHubActivity.resolveMainLayout(downEventRef, confirmActionRef)
          if (target == null) {
            val confirm = upEventRef.element as SplitEntityCard?
            target = confirm?.mainBtn ?:
                SportsHubActivity.findNextFocusable(upEventRef, downTeamRef, tabRef, eventLayout, listLayout, activity)
          }
          target?.requestFocus()
        } else {
          SportsHubActivity.scrollParentToTop(listLayout)
          SportsHubActivity.findFocusableView(eventLayout)?.requestFocus()
        }
        return true
      }
      return false
    }
    // Mode 0 first checks the up-event ref as a LinearLayout, and its up key only scrolls the
    // event layout without moving focus.
    if (event.action == KeyEvent.ACTION_DOWN) {
      if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
          return false
        }
        // Prefer the referenced layout while it is shown
        var target: View? = (upEventRef.element as LinearLayout?)?.takeIf { it.visibility == View.VISIBLE }
        if (target == null) {
          target = SportsHubActivity.resolveMainLayout(confirmActionRef, downTeamRef)
          if (target == null) {
            val confirm = downEventRef.element as SplitEntityCard?

            target = confirm?.mainBtn ?:
                SportsHubActivity.findNextFocusable(downEventRef, tabRef, upEventRef, listLayout, eventLayout, activity)
          }
        }
        target?.requestFocus()
      } else {
        SportsHubActivity.scrollParentToTop(eventLayout)
      }
      // Returning true even when no target was found stops the system from moving focus.
      return true
    }
    return false
  }
}
