/*
 * Two D-pad listeners. TabKeyListener, on a LEFT or RIGHT key-down, passes -1 or 1 to onPrev, sets
 * the button text from onNext and calls onReset, consuming the event, while other keys and key-up
 * pass through. FirstTabKeyListener moves focus from the first sports hub tab: UP goes to
 * activity.handleUpFocus or else upTarget, RIGHT to compsTabBtn.
 */
package app.player

import android.view.KeyEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Steps a value with D-pad LEFT/RIGHT and shows the new label on [tabButton]. */
class TabKeyListener(
  private val onPrev: (Int) -> Unit,
  private val tabButton: TextView,
  private val onNext: () -> CharSequence,
  private val onReset: () -> Unit,
) : View.OnKeyListener {
  override fun onKey(v: View, keyCode: Int, event: KeyEvent) =
    when {
      else ->
        if (event.action == KeyEvent.ACTION_DOWN) {
          // Holding a key repeats ACTION_DOWN, so each repeat steps the value again.
          when (keyCode) {
            // The value is stepped before onNext reads the label, so the button shows the new
            // value.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
              onPrev(-1)
              tabButton.text = onNext()
              onReset()
              true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
              onPrev(1)
              tabButton.text = onNext()
              onReset()
              true
            }

            else -> false
          }
        } else {
          false
        }
    }
}

/** D-pad handling for a sports hub tab whose right neighbour is [compsTabBtn]. */
class FirstTabKeyListener(
  private val compsTabBtn: TextView,
  private val sportScroll: HorizontalScrollView,
  private val activity: SportsHubActivity,
  private val upTarget: TextView,
) : View.OnKeyListener {
  override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
    if (event.action != KeyEvent.ACTION_DOWN) return false
    when (keyCode) {
      KeyEvent.KEYCODE_DPAD_UP -> {
        // While the sport scroll row is visible, UP is not consumed and is left to normal focus
        // handling.
        if (sportScroll.visibility == View.VISIBLE) return false
        if (!activity.handleUpFocus()) upTarget.requestFocus()
      }

      // LEFT is consumed so focus stays on this tab.
      KeyEvent.KEYCODE_DPAD_LEFT -> Unit

      KeyEvent.KEYCODE_DPAD_RIGHT -> compsTabBtn.requestFocus()

      else -> return false
    }
    return true
  }
}
