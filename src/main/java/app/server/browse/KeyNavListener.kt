package app.server.browse

import android.view.KeyEvent
import android.view.View

// Moves focus between the row's buttons on D-pad left (21) and right (22).
class KeyNavListener(val holder: ServerViewHolder, val index: Int) : View.OnKeyListener {
    /**
     * Action 0 is ACTION_DOWN; 21 and 22 are DPAD_LEFT and DPAD_RIGHT. Returning true consumes the
     * key. Key-up events and other keys pass through.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // index names the control that owns this listener. Left to right the chain runs options,
        // move up, move down, sign in, delete.
        return when(index) {
            // Delete is the right end, so only left is handled.
            0 -> if (event.action == 0 && keyCode == 21) { holder.detailView.requestFocus(); true } else false
            // Options is the left end, so only right is handled.
            1 -> if (event.action == 0 && keyCode == 22) { holder.moveUpButton.requestFocus(); true } else false
            2 -> {
                if (event.action == 0) {
                    if (keyCode == 21) {
                        holder.optionsTarget.requestFocus(); true
                    } else if (keyCode == 22) {
                        holder.moveDownButton.requestFocus(); true
                    } else false
                } else false
            }
            3 -> {
                if (event.action == 0) {
                    if (keyCode == 21) {
                        holder.moveUpButton.requestFocus(); true
                    } else if (keyCode == 22) {
                        holder.detailView.requestFocus(); true
                    } else false
                } else false
            }
            else -> {
                if (event.action == 0) {
                    if (keyCode == 21) {
                        holder.moveDownButton.requestFocus(); true
                    } else if (keyCode == 22) {
                        holder.deleteButton.requestFocus(); true
                    } else false
                } else false
            }
        }
    }
}
