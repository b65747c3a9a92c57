/*
 * Handles D-pad key-down events for popup and speed controls, with the behaviour picked by kind.
 * The target is read from a shared ObjectRef when the key arrives, so the reference may be filled
 * after the listener is attached.
 */
package app.addon.ui

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import kotlin.jvm.internal.Ref.ObjectRef

class PopupKeyListener(val target: ObjectRef<Any?>, val kind: Int) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean = when (kind) {
        // Left or right dismisses the popup and consumes the key.
        POPUP_LEFT_RIGHT -> if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) { (target.element as PopupWindow).dismiss(); true } else false
        SPEED_LEFT -> if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { (target.element as View?)?.requestFocus(); true } else false
        SPEED_RIGHT -> if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { (target.element as View?)?.requestFocus(); true } else false
        // Left is consumed without action, so focus cannot leave that way; right moves focus to
        // the target.
        HORIZONTAL_KEYS -> if (event.action == KeyEvent.ACTION_DOWN) when (keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> { true } KeyEvent.KEYCODE_DPAD_RIGHT -> { (target.element as FrameLayout).requestFocus(); true } else -> false } else false
        else -> if (event.action == KeyEvent.ACTION_DOWN) when (keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> { (target.element as LinearLayout).requestFocus(); true } KeyEvent.KEYCODE_DPAD_RIGHT -> { true } else -> false } else false
    }
    /**
     * Kinds outside these four use the final branch, where left focuses the target and right is
     * consumed without action.
     */
    companion object { const val POPUP_LEFT_RIGHT = 0; const val SPEED_LEFT = 1; const val SPEED_RIGHT = 2; const val HORIZONTAL_KEYS = 3 }
}
