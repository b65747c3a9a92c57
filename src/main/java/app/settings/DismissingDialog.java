/*
 * A Dialog that cancels the coroutine scope it was given each time it is dismissed, which stops
 * work launched in that scope along with the dialog.
 */
package app.settings;

import android.app.Dialog;
import android.content.Context;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.internal.ContextScope;

/** Dialog that cancels its coroutine scope when dismissed. */
public final class DismissingDialog extends Dialog {
    public final int kind;
    public final ContextScope listener;

    public DismissingDialog(Context context, ContextScope listener, int themeResId, int kind) {
        super(context, themeResId);
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void dismiss() {
        // The scope is cancelled before the dialog itself is dismissed.
        CoroutineScopeKt.cancel(listener, null);
        super.dismiss();
    }
}
