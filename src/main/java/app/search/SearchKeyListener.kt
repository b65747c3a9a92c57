/*
 * Handles D-pad and Enter keys on the search screen. Mode 0 serves the search input and any other
 * mode serves the clear-search button. Both modes act only on ACTION_DOWN, so key-up events and
 * unlisted keys return false and fall through to default handling.
 */
package app.search

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchKeyListener(
    private val activity: SearchActivity,
    private val mode: Int,
) : View.OnKeyListener {

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        when (mode) {
            0 -> {
                if (event.action != KeyEvent.ACTION_DOWN) return false
                when (keyCode) {
                    // Consuming up keeps focus in the field instead of letting the framework move
                    // it upward.
                    KeyEvent.KEYCODE_DPAD_UP -> return true
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // The keyboard is hidden before focus moves to the top result row;
                        // focusTopRow's result decides whether the key counts as handled.
                        activity.getSystemService(InputMethodManager::class.java)
                            ?.hideSoftInputFromWindow(activity.searchInput.windowToken, 0)
                        return activity.focusTopRow()
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        val text = activity.searchInput.text
                        // Example: with text "news" the length is 4; a cursor at 2 returns false
                        // so the field moves the cursor, and a cursor at 4 tries the clear button.
                        val len = text?.length ?: 0
                        val cursor = activity.searchInput.selectionEnd
                        // Only leave the field when the cursor is already at its end.
                        if (cursor >= 0 && cursor < len) return false
                        activity.clearSearchButton?.let { clear -> if (clear.requestFocus()) return true }
                        return false
                    }
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        val query = activity.searchInput.text?.toString().orEmpty()
                        // Removing the queued debounced search keeps it from running again after
                        // this immediate search.
                        activity.pendingSearch?.let { runnable -> activity.mainHandler.removeCallbacks(runnable) }
                        activity.getSystemService(InputMethodManager::class.java)
                            ?.hideSoftInputFromWindow(activity.searchInput.windowToken, 0)
                        // History is saved before the search runs, even when the query is empty.
                        activity.saveSearchHistory(query)
                        activity.performSearch(query)
                        return true
                    }
                    else -> return false
                }
            }
            else -> {
                if (event.action != KeyEvent.ACTION_DOWN) return false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> return activity.focusTopRow()
                    // Left sends focus back to the search field.
                    KeyEvent.KEYCODE_DPAD_LEFT -> return activity.searchInput.requestFocus()
                    // Up and right are swallowed so focus cannot leave the button in those
                    // directions.
                    KeyEvent.KEYCODE_DPAD_UP -> return true
                    KeyEvent.KEYCODE_DPAD_RIGHT -> return true
                    else -> return false
                }
            }
        }
    }
}
