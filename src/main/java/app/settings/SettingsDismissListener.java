package app.settings;

import android.content.DialogInterface;
import concurrency.ChannelListAdapter;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

/** Cancels the held job when the dialog is dismissed. */
public final class SettingsDismissListener implements DialogInterface.OnDismissListener {
    /**
     * onDismiss runs however the dialog closes, so the job is cancelled on every close.
     */
    public final ChannelListAdapter job;
    public SettingsDismissListener(ChannelListAdapter job, int variant) { this.variant = variant; this.job = job; }
    public final int variant;
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Every variant does the same thing: it cancels the job with no cause.
        switch (variant) {
            case 0: {
                int i = SettingsHubActivity.DEFAULT_REQUEST_CODE;
                this.job.cancel(null);
                break;
            }
            default: {
                int i = SettingsHubActivity.DEFAULT_REQUEST_CODE;
                this.job.cancel(null);
                return;
            }
        }
    }
}
