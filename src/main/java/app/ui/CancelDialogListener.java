package app.ui;

import android.content.DialogInterface;

import tv.mitalin.iptv.util.AppUpdater;

/**
 * Cancelling the dialog clears the updater's unknown-sources permission flag.
 */
public final class CancelDialogListener implements DialogInterface.OnCancelListener {
    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        AppUpdater.INSTANCE.resetUnknownSourcesPermissionFlag();
    }
}
