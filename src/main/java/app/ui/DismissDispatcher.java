/*
 * Links a dialog's dismissal to the coroutine scope that owns its work.
 */
package app.ui;

import android.content.DialogInterface;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * Every dismiss cancels the owner scope through CoroutineScopeKt.cancel, whatever the kind value.
 */
public final class DismissDispatcher implements DialogInterface.OnDismissListener {
    /**
     * Only chooses a switch branch, and both branches make the same call.
     */
    public final int kind;
    public final CoroutineScope owner;

    public DismissDispatcher(CoroutineScope coroutineScope, int i) {
        this.kind = i;
        this.owner = coroutineScope;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                // A null cause cancels with a default CancellationException; kotlinx throws
                // IllegalStateException if owner has no Job.
                CoroutineScopeKt.cancel(this.owner, null);
                break;
            default:
                CoroutineScopeKt.cancel(this.owner, null);
                break;
        }
    }
}
