/*
 * Ends editing on a text field when the input method sends Done or Next, or when a hardware Enter
 * key goes down.
 */
package app.settings

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * On Done, Next or Enter hides the keyboard and, unless [keepFocus], moves focus to
 * [allPlaylistsRow].
 */
internal class KeyboardDismissListener(
    private val context: Context,
    private val keepFocus: Boolean,
    private val allPlaylistsRow: LinearLayout,
) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // event is null for many input-method actions, hence the safe call. Enter counts only on
        // ACTION_DOWN, so its key-up does not trigger a second time.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_ACTION_NEXT ||
            (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
        ) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as? InputMethodManager)
                ?.hideSoftInputFromWindow(v.windowToken, 0)
            if (!keepFocus) allPlaylistsRow.requestFocus()
            // Returning true consumes the action, so the TextView's default handling does not run.
            return true
        }
        // Any other action is left to the TextView's default handling.
        return false
    }
}
