/*
 * Handles D-pad key-down events in one of two modes chosen by the constructor. With a
 * SeasonAdapter, up calls extraHandler and down calls keyHandler with index, and left or right is
 * consumed only at the row's ends. With a list of TextViews, focus moves through a grid span
 * columns wide. Any action other than ACTION_DOWN is left unhandled in both modes.
 */
package app.addon.ui

import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import java.util.ArrayList

class KeyNavigationListener : View.OnKeyListener {
    private val mode: Int
    private val index: Int
    private val span: Int
    private val target: Any
    constructor(target: SeasonAdapter, index: Int, span: Int) {
        mode = 0
        this.target = target
        this.index = index
        this.span = span
        }
    constructor(target: ArrayList<TextView>, index: Int, span: Int) {
        mode = 1
        this.index = index
        this.span = span
        this.target = target
        }
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (mode == 0) {
            val adapter = target as SeasonAdapter
            if (event.action != KeyEvent.ACTION_DOWN) {
                return false
            } else {
                val idx = index
                val spn = span
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        adapter.extraHandler(idx)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        adapter.keyHandler(idx)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // When span is 0, left is consumed so focus stays in the row; otherwise
                        // returning false lets default focus search move.
                        if (spn == 0) return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right is likewise consumed when span equals the adapter's last position.
                        if (spn == adapter.items.size - 1) return true
                    }
                }
                return false
            }
        } else {
            val list = target as ArrayList<TextView>
            if (event.action != KeyEvent.ACTION_DOWN) {
                return false
            } else {
                var idx = index
                val spn = span
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Example with span 3: index 4 moves up to 1, while index 1 stays put.
                        if (idx >= spn) idx -= spn
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val next = idx + spn
                        if (next < list.size) idx = next
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Example with span 3: index 4 (column 1) moves to 3, while index 3
                        // (column 0) stays.
                        if (idx % spn > 0) idx--
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right stops at the last column and at the list's end, e.g. 11 items with
                        // span 3: index 10 would go to 11, which is out of range, so it stays.
                        if (idx % spn < spn - 1) {
                            val next = idx + 1
                            if (next < list.size) idx = next
                        }
                    }
                    else -> return false
                }
                // Focus is requested and the key consumed even when index didn't change, so D-pad
                // presses never leave the grid.
                list[idx].requestFocus()
                return true
            }
        }
    }
}
