/*
 * Routes a view click to one of two static MultiviewActivity handlers, casting the stored target
 * to the type that handler needs.
 */
package tv.mitalin.iptv.ui.multiview;

import android.view.View;

// kind 0: target is a row; otherwise target is the activity.
public final class MultiviewClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public MultiviewClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // The cast throws ClassCastException if target is not a Row, so whoever builds the
                // listener must pair kind 0 with a Row.
                MultiviewActivity.onRowClick$lambda$28((MultiviewActivity.Row) target, view);
                return;
            default:
                MultiviewActivity.onCreate$lambda$2((MultiviewActivity) target, view);
                return;
        }
    }
}
