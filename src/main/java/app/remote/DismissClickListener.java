/*
 * Closes the pairing dialog. It first stamps PairingController.lastSeenMillis with the current
 * time if recordTime is set. It then clears the running server's pending challenges, if a server
 * exists, and clears the pending pairing request before dismissing.
 */
package app.remote;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements android.view.View.OnClickListener {
    public final boolean recordTime;
    public final Dialog dialog;

    public DismissClickListener(boolean recordTime, Dialog dialog) {
        this.recordTime = recordTime;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View it) {
        if (this.recordTime) {
            PairingController.lastSeenMillis = System.currentTimeMillis();
        }

        RemoteServer server = PairingController.activeServer;
        if (server != null) {
            server.activeChallenges.clear();
        }

        PairingController.pairingRequest = null;
        this.dialog.dismiss();
    }
}
