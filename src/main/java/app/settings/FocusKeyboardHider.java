package app.settings;

import android.os.IBinder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Global focus-change listener that hides the soft keyboard when focus moves from an EditText
 * to a view that is not a text editor.
 */
public final class FocusKeyboardHider implements ViewTreeObserver.OnGlobalFocusChangeListener {
    /**
     * One shared instance, so the add and remove calls in FocusWatchListener refer to the same
     * listener.
     */
    public static final FocusKeyboardHider INSTANCE = new FocusKeyboardHider();

    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // Hide keyboard if leaving EditText and focus did not stay on an editor
        if (!(oldFocus instanceof EditText)) return;
        // When focus is cleared or lands on another text editor, the keyboard stays up.
        if (newFocus == null || newFocus.onCheckIsTextEditor()) return;

        EditText editText = (EditText) oldFocus;
        IBinder token = editText.getWindowToken();
        if (token == null) return;

        InputMethodManager imm = editText.getContext().getSystemService(InputMethodManager.class);
        if (imm != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }
}
