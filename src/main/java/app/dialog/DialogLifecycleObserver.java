/*
 * Ties a Dialog to a LifecycleOwner so that, when the owner is destroyed, the dialog is dismissed
 * and this observer unregisters itself. The kind value picks one of two dismiss rules in
 * onDestroy. The other lifecycle callbacks only read kind and act on nothing.
 */
package app.dialog;

import android.app.Dialog;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class DialogLifecycleObserver implements DefaultLifecycleObserver {

    /**
     * Selects the onDestroy branch: 0 dismisses without checking, and any other value dismisses
     * only while the dialog is showing.
     */
    public final int kind;
    public final Dialog dialog;

    public DialogLifecycleObserver(Dialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    private void handleShow(LifecycleOwner lifecycleOwner) {
    }

    private void handleHide(LifecycleOwner lifecycleOwner) {
    }

    private void handleCancel(LifecycleOwner lifecycleOwner) {
    }

    private void handleDismiss(LifecycleOwner lifecycleOwner) {
    }

    @Override
    public final void onCreate(LifecycleOwner lifecycleOwner) {
        int i = this.kind;
    }

    @Override
    public final void onDestroy(LifecycleOwner lifecycleOwner) {
        // Both branches remove this observer after dismissing, so the owner's lifecycle no longer
        // holds this observer or, through it, the dialog.
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                lifecycleOwner.getLifecycle().removeObserver(this);
                break;
            default:
                Dialog dialog = this.dialog;
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                lifecycleOwner.getLifecycle().removeObserver(this);
                break;
        }
    }

    @Override
    public final void onPause(LifecycleOwner lifecycleOwner) {
        int i = this.kind;
    }

    @Override
    public final void onResume(LifecycleOwner lifecycleOwner) {
        int i = this.kind;
    }

    @Override
    public final void onStart(LifecycleOwner lifecycleOwner) {
        int i = this.kind;
    }

    @Override
    public final void onStop(LifecycleOwner lifecycleOwner) {
        int i = this.kind;
    }
}
