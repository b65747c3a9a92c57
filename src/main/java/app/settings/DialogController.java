/*
 * Wraps one Dialog and forwards calls to it. show and showDialog both call Dialog.show, and
 * dismissDialog calls Dialog.dismiss.
 */
package app.settings;

import android.app.Dialog;

/** Shows and dismisses a dialog. */
public final class DialogController {
    public final Dialog dialog;

    public DialogController(Dialog dialog) {
        this.dialog = dialog;
    }

    public final void dismissDialog() {
        dialog.dismiss();
    }

    public final void show() {
        dialog.show();
    }

    public final void showDialog() {
        dialog.show();
    }
}
