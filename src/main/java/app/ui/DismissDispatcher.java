package app.ui;

import android.content.DialogInterface;

import app.coroutines.launch.CoroutineLauncher;
import app.coroutines.scope.CoroutineScope;

/**
 * Every dismiss cancels the owner scope through CoroutineLauncher, whatever the kind value.
 */
public final class DismissDispatcher implements DialogInterface.OnDismissListener {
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
                CoroutineLauncher.cancel(this.owner);
                break;
            default:
                CoroutineLauncher.cancel(this.owner);
                break;
        }
    }
}
