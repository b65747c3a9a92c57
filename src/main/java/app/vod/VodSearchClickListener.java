/*
 * Click handler for VodSearchActivity whose kind, fixed at construction, picks the action: 0 opens
 * voice search and any other value finishes the activity.
 */
package app.vod;

import android.view.View;

import tv.mitalin.iptv.ui.vod.VodSearchActivity;

public final class VodSearchClickListener implements View.OnClickListener {
    public final VodSearchActivity activity;
    public final int kind;

    public VodSearchClickListener(VodSearchActivity vodSearchActivity, int i) {
        this.kind = i;
        this.activity = vodSearchActivity;
    }

    @Override
    public final void onClick(View view) {
        VodSearchActivity vodSearchActivity = this.activity;
        // default catches every kind except 0, so a new action needs its own case placed before
        // default.
        switch (this.kind) {
            case 0:
                int i = VodSearchActivity.initialValue;
                vodSearchActivity.openVoiceSearch();
                return;
            default:
                int i2 = VodSearchActivity.initialValue;
                vodSearchActivity.finish();
                return;
        }
    }
}
