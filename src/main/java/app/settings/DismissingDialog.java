package app.settings;

import android.app.Dialog;
import android.content.Context;

/** Dialog that cancels its coroutine scope when dismissed. */
public final class DismissingDialog extends Dialog {
    public final int kind;
    public final o1.e_2 listener;

    public DismissingDialog(Context context, o1.e_2 listener, int themeResId, int kind) {
        super(context, themeResId);
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void dismiss() {
        // This runs before super.dismiss(), so it also runs when the dialog is cancelled, because
        // Dialog.cancel() ends in dismiss().
        j1.D_2.h(listener);
        super.dismiss();
    }
}
