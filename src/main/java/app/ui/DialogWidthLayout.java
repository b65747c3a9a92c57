/*
 * LinearLayout for dialog content that caps its own measured height. onMeasure asks
 * SupportUtils.computeMaxDialogHeight for a limit, using the dialog's decor view when the dialog
 * has a window. It then clamps that limit to the value widthLimit returns for 580 in landscape or
 * 660 otherwise, and measures with the result as an upper bound.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import app.kotlin.SupportUtils;

public final class DialogWidthLayout extends LinearLayout {
    public final Context context;
    public final Dialog dialog;
    public final boolean landscape;
    public final PxConverter widthLimit;

    public DialogWidthLayout(Context context, Dialog dialog, PxConverter pxConverter, boolean z) {
        super(context);
        this.context = context;
        this.dialog = dialog;
        this.widthLimit = pxConverter;
        this.landscape = z;
    }

    @Override // android.view.View
    public final void onMeasure(int i, int i2) {
        Window window = this.dialog.getWindow();
        // Before the dialog has a window there is no decor view, and null is passed on.
        View decorView = window != null ? window.getDecorView() : null;
        int iComputeMaxDialogHeight = SupportUtils.computeMaxDialogHeight(this.context, this.landscape, this.widthLimit, decorView);
        PxConverter pxConverter = this.widthLimit;
        boolean z = this.landscape;
        int iIntValue = ((Number) pxConverter.invoke(z ? 580 : 660)).intValue();
        if (iComputeMaxDialogHeight > iIntValue) {
            iComputeMaxDialogHeight = iIntValue;
        }
        // Integer.MIN_VALUE is the AT_MOST mode, so children may stay shorter than the cap. The
        // incoming height spec i2 is replaced, and the width spec i passes through unchanged.
        super.onMeasure(i, View.MeasureSpec.makeMeasureSpec(iComputeMaxDialogHeight, Integer.MIN_VALUE));
    }
}
