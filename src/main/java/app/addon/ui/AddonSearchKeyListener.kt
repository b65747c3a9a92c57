/*
 * Handles D-pad presses for two views of the search screen, selected by kind. Kind 0 reads the
 * search input's cursor position, and any other value uses a second set of rules. Only key-down
 * events are acted on. Returning true consumes the key, while false lets the platform's default
 * focus handling run.
 */
package app.addon.ui

import android.view.KeyEvent
import android.view.View
import tv.mitalin.iptv.ui.addon.AddonSearchActivity

internal class AddonSearchKeyListener(
    private val host: AddonSearchActivity,
    private val kind: Int,
) : View.OnKeyListener {

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Up events return false, so they pass through unhandled.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (kind) {
            0 -> {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Leave the input only when the cursor sits at the end of the text
                        val len = host.searchInput.text?.length ?: 0
                        val pos = host.searchInput.selectionEnd
                        // selectionEnd is negative when there is no selection. For text "abc", a
                        // cursor at 3 moves focus to the poster, while a cursor at 1 returns false
                        // so the cursor moves within the text.
                        if (pos < 0 || pos >= len) {
                            // If the poster is null or refuses focus, the key falls back to
                            // default handling.
                            if (host.posterImage?.requestFocus() != true) return false
                        } else return false
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // With the discover panel visible, down goes to its type selector.
                        // Otherwise it jumps to the results only when rows exist, so an empty list
                        // leaves the key to default handling.
                        if (host.discoverContainer.visibility == View.VISIBLE) {
                            host.hideKeyboard()
                            if (host.discoverController?.requestTypeFocus() != true) return false
                        } else {
                            if (host.homeAdapter.rows.isEmpty()) return false
                            host.hideKeyboard()
                            host.scrollResultsToTop()
                        }
                        true
                    }
                    else -> false
                }
            }
            else -> {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (host.discoverContainer.visibility == View.VISIBLE) {
                            host.hideKeyboard()
                            if (host.discoverController?.requestTypeFocus() != true) return false
                        } else {
                            if (host.homeAdapter.rows.isEmpty()) return false
                            host.hideKeyboard()
                            host.scrollResultsToTop()
                        }
                        true
                    }
                    // Up and right are consumed with no action, so focus cannot leave this view in
                    // those directions.
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> true
                    // Left reports whether the search input actually took focus.
                    KeyEvent.KEYCODE_DPAD_LEFT -> host.searchInput.requestFocus()
                    else -> false
                }
            }
        }
    }
}
