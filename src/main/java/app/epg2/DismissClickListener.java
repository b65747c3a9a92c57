/*
 * Click listener that closes the given CenterKeyDialog when its view is clicked.
 */
package app.epg2;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int kind;
    public final CenterKeyDialog dialog;

    public DismissClickListener(CenterKeyDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The kind 0 branch and the default branch behave the same, so any kind value leads to
        // dismiss.
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                return;
            default:
                this.dialog.dismiss();
                return;
        }
    }
}
