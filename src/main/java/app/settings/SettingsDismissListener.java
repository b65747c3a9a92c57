/*
 * Cancels a coroutine job when a dialog closes, so work started for that dialog stops along with
 * it.
 */
package app.settings;

import android.content.DialogInterface;
import java.util.concurrent.CancellationException;
import kotlinx.coroutines.Job;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

/** Cancels the held job when the dialog is dismissed. */
public final class SettingsDismissListener implements DialogInterface.OnDismissListener {
    public final Job job;
    /**
     * variant selects a switch branch, but both branches cancel the job with no cause, so any
     * value behaves the same.
     */
    public SettingsDismissListener(Job job, int variant) { this.variant = variant; this.job = job; }
    public final int variant;
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (variant) {
            case 0: {
                int i = SettingsHubActivity.DEFAULT_REQUEST_CODE;
                // A null cause lets Job.cancel use its default CancellationException.
                this.job.cancel((CancellationException) null);
                break;
            }
            default: {
                int i = SettingsHubActivity.DEFAULT_REQUEST_CODE;
                this.job.cancel((CancellationException) null);
                return;
            }
        }
    }
}
