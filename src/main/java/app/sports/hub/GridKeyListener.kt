/*
 * Moves D-pad focus around a grid of views. Left and right move within the current row's [cells].
 * Up and down move to the same column of the neighbouring row in [rows].
 */
package app.sports.hub

import android.view.KeyEvent
import android.view.View

// D-pad navigation between the cells of a grid of views.
class GridKeyListener(private val column: Int, cells: List<View>, private val row: Int, private val rows: ArrayList<List<View>>) : View.OnKeyListener {
    private val cells = cells

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down events are handled; key-up and other actions return false.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (keyCode) {
            // At a row edge, left and right still return true, so the key is consumed and focus
            // stays in the row. Up and down at the top or bottom return false, which leaves the
            // move to the system.
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (column < cells.lastIndex) { cells[column + 1].requestFocus(); true } else true
            KeyEvent.KEYCODE_DPAD_LEFT -> if (column > 0) { cells[column - 1].requestFocus(); true } else true
            KeyEvent.KEYCODE_DPAD_UP -> if (row > 0) {
                // The column is clamped to the target row's length: column 4 moving into a row of
                // three cells lands on index 2.
                rows[row - 1].let { it[minOf(column, it.lastIndex)] }.requestFocus(); true
            } else false
            KeyEvent.KEYCODE_DPAD_DOWN -> if (row < rows.lastIndex) {
                rows[row + 1].let { it[minOf(column, it.lastIndex)] }.requestFocus(); true
            } else false
            else -> false
        }
    }
}
