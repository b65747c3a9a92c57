/*
 * LinearLayout that caps its height inside a dialog. onMeasure takes the screen height from
 * DisplayHelper and subtracts the top and bottom insets on the dialog's decor view. Children are
 * then measured up to the smaller of 90% of that height, floored at 100dp, and the parent's own
 * height limit.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import tv.mitalin.iptv.util.DisplayHelper;

public final class ScaledDialogLayout extends LinearLayout {
    public final Context context;
    public final OptionsDialog dialogHost;

    public ScaledDialogLayout(Context context, OptionsDialog optionsDialog) {
        super(context);
        this.context = context;
        this.dialogHost = optionsDialog;
    }

    @Override // android.view.View
    public final void onMeasure(int i, int i2) {
        DialogHelper dialogHelper = OptionsDialog.helper;
        Window window = this.dialogHost.getWindow();
        Insets insets = null;
        View decorView = window != null ? window.getDecorView() : null;
        Context context = this.context;
        int screenHeight = DisplayHelper.getScreenHeight(context);
        // Without a window or attached insets, insets stays null and the whole screen height
        // counts as available.
        if (decorView != null) {
            WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(decorView);
            if (rootInsets != null) {
                insets = rootInsets.getInsets(15);
            }
        }
        int iAvailable = screenHeight - (insets != null ? insets.top : 0) - (insets != null ? insets.bottom : 0);
        int iMinHeight = DialogHelper.dpToPixels(context, 100);
        // Use 90% of the height left between the insets, never less than 100dp.
        int iMax = (int) ((iAvailable < iMinHeight ? iMinHeight : iAvailable) * 0.9f);
        // A second floor is needed because 90% of a value at the floor falls below it; for
        // example, 300 * 0.9 = 270 is raised back to 300.
        int iDpToPixels = DialogHelper.dpToPixels(context, 100);
        if (iMax < iDpToPixels) {
            iMax = iDpToPixels;
        }
        // Mode 0 is UNSPECIFIED, meaning the parent sets no bound, so iMax is used alone.
        // Otherwise the spec's size caps the height.
        int iLimit = View.MeasureSpec.getMode(i2) == 0 ? iMax : View.MeasureSpec.getSize(i2);
        // Example: an iMax of 1620 with an AT_MOST 1500 spec measures AT_MOST 1500. The width spec
        // i is passed through unchanged.
        super.onMeasure(i, View.MeasureSpec.makeMeasureSpec(iMax > iLimit ? iLimit : iMax, Integer.MIN_VALUE));
    }
}
