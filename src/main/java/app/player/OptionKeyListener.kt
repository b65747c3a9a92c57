package app.player

import android.view.KeyEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Cycles through [options] with D-pad LEFT/RIGHT on [tabButton]. */
class OptionKeyListener(
  private val onPrev: () -> CharSequence,
  private val options: List<Any?>,
  private val onNext: (Any?) -> Unit,
  private val tabButton: TextView,
  private val onReset: () -> Unit) : View.OnKeyListener {
  override fun onKey(v: View, keyCode: Int, event: KeyEvent) =
    when {
      else ->
        if (event.action == KeyEvent.ACTION_DOWN) {
          when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
              cycleOption(onPrev, options, onNext, tabButton, onReset, -1)
              true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
              cycleOption(onPrev, options, onNext, tabButton, onReset, 1)
              true
            }

            else -> false
          }
        } else {
          false
        }
    }
}

/** D-pad handling for a sports hub tab between [teamsTabBtn] (left) and [sportsTabBtn] (right). */
class MiddleTabKeyListener(
  private val teamsTabBtn: TextView,
  private val sportsTabBtn: TextView,
  private val sportScroll: HorizontalScrollView,
  private val activity: SportsHubActivity,
  private val upTarget: TextView,
) : View.OnKeyListener {
  override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
    if (event.action != KeyEvent.ACTION_DOWN) return false
    when (keyCode) {
      KeyEvent.KEYCODE_DPAD_UP -> {
        if (sportScroll.visibility == View.VISIBLE) return false
        if (!activity.handleUpFocus()) upTarget.requestFocus()
      }

      KeyEvent.KEYCODE_DPAD_LEFT -> teamsTabBtn.requestFocus()

      KeyEvent.KEYCODE_DPAD_RIGHT -> sportsTabBtn.requestFocus()

      else -> return false
    }
    return true
  }
}

/**
 * Moves the choice shown on [button] one step through [options] ([step] -1 or 1, wrapping
 * around): [select] takes the new option, the button shows [current]'s new label and [onChanged]
 * runs. An unknown current choice starts from the first option.
 */
internal fun cycleOption(
  current: () -> CharSequence,
  options: List<Any?>,
  select: (Any?) -> Unit,
  button: TextView,
  onChanged: () -> Unit,
  step: Int,
) {
  if (options.isEmpty()) return
  val index = options.indexOfFirst { it.toString() == current().toString() }
  val next = if (index < 0) 0 else Math.floorMod(index + step, options.size)
  select(options[next])
  button.text = current()
  onChanged()
}
