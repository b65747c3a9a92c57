/*
 * Dialog show listener. With focusFirst set, it focuses the first view in views, if there is one.
 * Otherwise it calls DialogHelper.configureDialogWindow on the dialog with 460 and 4.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

public final class ShowFocusListener implements DialogInterface.OnShowListener {
    public final Dialog dialog;
    public final boolean focusFirst;
    public final ArrayList views;

    public ShowFocusListener(boolean z, ArrayList arrayList, Dialog dialog) {
        this.focusFirst = z;
        this.views = arrayList;
        this.dialog = dialog;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        if (this.focusFirst) {
            // firstOrNull gives null for an empty list, so nothing is focused. When focusFirst is
            // true, the window setup is skipped entirely.
            View view = (View) CollectionsKt.firstOrNull(this.views);
            if (view != null) {
                view.requestFocus();
                return;
            }
            return;
        }
        DialogHelper.configureDialogWindow(this.dialog, 460, 4);
    }
}
