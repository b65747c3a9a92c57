/*
 * Gives each control in a server row a fixed left and right neighbour, keyed by the index the
 * adapter passes in: options target 1, move up 2, move down 3, Sign in 4, delete 0. Left to right
 * the row reads options target, move up, move down, Sign in, delete. ServerListAdapter attaches a
 * new listener to each control on every bind, so each index must match the view it is set on or
 * focus jumps to the wrong button.
 */
package app.server.browse

import android.view.KeyEvent
import android.view.View

// Moves focus between the row's buttons on D-pad left and right.
class KeyNavListener(val holder: ServerViewHolder, val index: Int) : View.OnKeyListener {
    /**
     * Returning true consumes the key. Key-up events and other keys pass through.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return when(index) {
            // Delete is the rightmost control, so only left is handled and D-pad right goes on to
            // the default focus search.
            0 -> if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { holder.detailView.requestFocus(); true } else false
            // The options target is the leftmost control, so only right is handled here.
            1 -> if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { holder.moveUpButton.requestFocus(); true } else false
            2 -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        holder.optionsTarget.requestFocus(); true
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        holder.moveDownButton.requestFocus(); true
                    } else false
                } else false
            }
            3 -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        holder.moveUpButton.requestFocus(); true
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        holder.detailView.requestFocus(); true
                    } else false
                } else false
            }
            else -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        holder.moveDownButton.requestFocus(); true
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        holder.deleteButton.requestFocus(); true
                    } else false
                } else false
            }
        }
    }
}
