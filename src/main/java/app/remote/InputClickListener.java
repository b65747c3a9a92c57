/*
 * One click listener serves two controls of a text field, chosen by controlFlagId. Mode 0 trims
 * the last character from the local EditText and sends a "backspace" action to the session. Any
 * other mode sends a "submit" action carrying the field's full text. Both use sendTextAsync on the
 * shared DiscoveryManager.
 */
package app.remote;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

public final class InputClickListener implements View.OnClickListener {
    /**
     * 0 selects backspace; any other value selects submit.
     */
    public final int controlFlagId;
    public final EditText editText;
    public final androidx.appcompat.app.AppCompatActivity hostActivity;
    public final DiscoveryManager session;

    public InputClickListener(EditText editText, androidx.appcompat.app.AppCompatActivity hostActivity, DiscoveryManager session, int i) {
        this.controlFlagId = i;
        this.editText = editText;
        this.hostActivity = hostActivity;
        this.session = session;
    }

    @Override
    public final void onClick(View v) {
        EditText editText;
        androidx.appcompat.app.AppCompatActivity hostActivity;
        DiscoveryManager session;
        int i;
        switch (this.controlFlagId) {
            case 0:
                editText = this.editText;
                hostActivity = this.hostActivity;
                session = this.session;
                Editable editable = editText.getText();
                if (editable != null) {
                    i = editable.length();
                    // Deleting the range from i-1 to i removes only the last character, so "abc"
                    // (length 3) becomes "ab". An empty field is left as it is.
                    if (i > 0) {
                        editable.delete(i - 1, i);
                    }
                }
                // The backspace action is sent even when the field was already empty or had no
                // Editable.
                session.sendTextAsync("backspace", "");
                return;
            default:
                editText = this.editText;
                hostActivity = this.hostActivity;
                session = this.session;
                Editable editable2 = editText.getText();
                String strD = editable2 != null ? editable2.toString() : null;
                // A missing Editable is submitted as an empty string, never as null.
                if (strD == null) {
                    strD = "";
                }
                session.sendTextAsync("submit", strD);
                return;
        }
    }

}
