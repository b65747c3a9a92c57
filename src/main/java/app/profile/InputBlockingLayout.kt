/*
 * Swallows every key and touch event while the shared gate flag is true, so its children receive
 * input only when the flag is false.
 */
package app.profile

import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import app.host.HostActivity
import kotlin.jvm.internal.Ref

class InputBlockingLayout(context: HostActivity, private val gate: Ref.BooleanRef) : FrameLayout(context) {
  override fun dispatchKeyEvent(event: KeyEvent): Boolean = if (gate.element) true else super.dispatchKeyEvent(event)
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean = if (gate.element) true else super.dispatchTouchEvent(ev)
}
