/*
 * Focus handler for VodSearchActivity that records the view gaining focus as the activity's
 * preferredFocus. Kind 0 and every other kind behave the same way.
 */
package app.vod;

import android.view.View;

import tv.mitalin.iptv.ui.vod.VodSearchActivity;

public final class VodSearchFocusListener implements View.OnFocusChangeListener {
    public final VodSearchActivity activity;
    public final int kind;

    public VodSearchFocusListener(VodSearchActivity vodSearchActivity, int i) {
        this.kind = i;
        this.activity = vodSearchActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        VodSearchActivity vodSearchActivity = this.activity;
        switch (this.kind) {
            case 0:
                int i = VodSearchActivity.initialValue;
                // Losing focus leaves preferredFocus unchanged, so it keeps the last view that
                // gained focus through one of these listeners.
                if (hasFocus) {
                    vodSearchActivity.preferredFocus = view;
                    return;
                }
                return;
            default:
                int i2 = VodSearchActivity.initialValue;
                if (hasFocus) {
                    vodSearchActivity.preferredFocus = view;
                    return;
                }
                return;
        }
    }
}
