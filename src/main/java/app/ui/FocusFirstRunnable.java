/*
 * Runnable that moves focus to the first child currently laid out in the list. It does this only
 * while the dialog is still showing, so a run after dismissal does nothing.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class FocusFirstRunnable implements Runnable {
    public final Dialog dialog;
    public final int kind;
    public final RecyclerView list;

    public FocusFirstRunnable(Dialog dialog, RecyclerView recyclerView, int i) {
        this.kind = i;
        this.dialog = dialog;
        this.list = recyclerView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both branches run the same steps.
        switch (this.kind) {
            case 0:
                if (this.dialog.isShowing()) {
                    // getChildAt(0) is the first attached child view, not necessarily adapter item
                    // 0. It is null when the list has no children yet.
                    View childAt = this.list.getChildAt(0);
                    if (childAt != null) {
                        childAt.requestFocus();
                    }
                }
                break;
            default:
                if (this.dialog.isShowing()) {
                    View childAt2 = this.list.getChildAt(0);
                    if (childAt2 != null) {
                        childAt2.requestFocus();
                    }
                }
                break;
        }
    }
}
