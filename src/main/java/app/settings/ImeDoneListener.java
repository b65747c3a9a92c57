/*
 * Acts as an editor-action listener that treats the done action, or an Enter key from the main or
 * numeric keypad, as a submit. On submit it hides the soft keyboard and moves focus to the
 * checkbox.
 */
package app.settings;

import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Hides the keyboard and moves focus to the checkbox when the field's done or enter action fires.
 */
public final class ImeDoneListener implements TextView.OnEditorActionListener {
    public final EditText searchField;
    public final CheckBox checkbox;

    public ImeDoneListener(EditText searchField, CheckBox checkbox) {
        this.searchField = searchField;
        this.checkbox = checkbox;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        View et = searchField;
        View btn = checkbox;
        boolean isDone = actionId == EditorInfo.IME_ACTION_DONE;
        // A null event leaves isEnter false, so such calls are handled only through the done
        // action id.
        boolean isEnter = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER);

        if (isDone || isEnter) {
            // Only act on key-up
            if (event != null && event.getAction() != KeyEvent.ACTION_UP) {
                // Returning true for the key-down event consumes it, so one key press is acted on
                // only once, at key-up.
                return true; // consume but ignore
            }

            // Hiding the keyboard needs the field's window token. If the field has none, this step
            // is skipped and focus still moves.
            IBinder windowToken = et.getWindowToken();
            if (windowToken != null) {
                InputMethodManager imm = et.getContext().getSystemService(InputMethodManager.class);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(windowToken, 0);
                }
            }
            btn.requestFocus();
            return true;
        }
        // Any other action returns false, so the framework's default handling applies.
        return false;
    }
}
