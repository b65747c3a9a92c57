/*
 * Dismiss listener that gives focus back to a view once a dialog closes, with kind choosing how
 * focus is handed back.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

/**
 * On dismiss, hands focus back to view. Kinds 0 to 4 post a ViewFocusRunnable so it runs after the
 * dismiss call returns. Other kinds request focus at once.
 */
public final class DismissFocusListener implements DialogInterface.OnDismissListener {
    /**
     * Selects the branch in onDismiss; any value outside 0 to 4 takes the immediate path.
     */
    public final int kind;
    public final View view;

    public DismissFocusListener(View view, int i) {
        this.kind = i;
        this.view = view;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                View view = this.view;
                if (view != null) {
                    // Kinds 0 to 2 skip a null view. The same kind number is passed on to
                    // ViewFocusRunnable.
                    view.post(new ViewFocusRunnable(view, 0));
                }
                break;
            case 1:
                View view2 = this.view;
                if (view2 != null) {
                    view2.post(new ViewFocusRunnable(view2, 1));
                }
                break;
            case 2:
                View view3 = this.view;
                if (view3 != null) {
                    view3.post(new ViewFocusRunnable(view3, 2));
                }
                break;
            case 3:
                View view4 = this.view;
                // Kinds 3 and 4 post without a null check, so view must be non-null for them.
                view4.post(new ViewFocusRunnable(view4, 3));
                break;
            case 4:
                this.view.post(new ViewFocusRunnable(this.view, 4));
                break;
            default:
                View view5 = this.view;
                if (view5 != null) {
                    // The immediate path only focuses a view that is still attached to a window. A
                    // detached or null view is left alone.
                    if (!view5.isAttachedToWindow()) {
                        view5 = null;
                    }
                    if (view5 != null) {
                        view5.requestFocus();
                    }
                }
                break;
        }
    }
}
