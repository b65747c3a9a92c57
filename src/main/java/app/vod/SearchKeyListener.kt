/*
 * Handles D-pad keys on the search input (mode 0) and on a second view whose Left key returns to
 * the input (any other mode). Only key-down events are acted on. Returning true marks the key as
 * consumed, while false leaves it to the default focus handling.
 */
package app.vod

import android.view.KeyEvent
import android.view.View
import tv.mitalin.iptv.ui.vod.VodSearchActivity

class SearchKeyListener(private val activity: VodSearchActivity, private val mode: Int) :
    View.OnKeyListener {
    override fun onKey(
        view: View, keyCode: Int,
        event: KeyEvent
    ): Boolean {
        val owner = activity
        return when (mode) {
            0 -> {
                if (event.action != KeyEvent.ACTION_DOWN) false
                else when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        owner.hideKeyboard()
                        // The keyboard is hidden first; if requestLeanbackFocus returns false,
                        // handleBack runs and its result is returned.
                        owner.requestLeanbackFocus() || owner.handleBack()
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Leave the input only when the cursor is at the end of the text
                        val length = owner.searchInput.text?.length ?: 0
                        val end = owner.searchInput.selectionEnd
                        // A negative selectionEnd also counts as the end; with text "abc", a
                        // cursor at 3 moves focus while a cursor at 1 leaves the key to the field.
                        if (end < 0 || end >= length) {
                            // Returns false when clearIcon is null.
                            owner.clearIcon?.requestFocus() ?: false
                        } else {
                            false
                        }
                    }

                    else -> false
                }
            }

            else -> {
                if (event.action != KeyEvent.ACTION_DOWN) false
                else when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        owner.hideKeyboard()
                        owner.requestLeanbackFocus() || owner.handleBack()
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        owner.searchInput.requestFocus()
                    }

                    // Up and Right are consumed so focus cannot leave this view in those
                    // directions.
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> true
                    else -> false
                }
            }
        }
    }
}
