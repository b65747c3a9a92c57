/*
 * Moves focus to the given EditText when D-pad Up is pressed down on item 0 while action is true,
 * consuming that key; any other key event returns false.
 */
package app.ui

import android.view.KeyEvent
import android.view.View
import android.widget.EditText

class SearchKeyListener(
    val action: Boolean,
    val selectedIndex: Int,
    val view: EditText,
) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (!action || selectedIndex != 0 || keyCode != KeyEvent.KEYCODE_DPAD_UP || event.action != KeyEvent.ACTION_DOWN) return false
        this.view.requestFocus(); return true
    }
}
