package app.remote;

import android.content.DialogInterface;

public final class DismissCleanupListener implements DialogInterface.OnDismissListener {
    public final DiscoveryManager session;
    public final j1.D0_2 primaryHandle;
    public final j1.D0_2 secondaryHandle;

    public DismissCleanupListener(final j1.D0_2 primaryHandle, final j1.D0_2 secondaryHandle, final DiscoveryManager session) {
        this.primaryHandle = primaryHandle;
        this.secondaryHandle = secondaryHandle;
        this.session = session;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        final j1.v0_2 primary = primaryHandle;
        final j1.v0_2 secondary = secondaryHandle;
        final DiscoveryManager session = this.session;
        // Both handles get null on every dismiss, before the shared count is touched.
        primary.b(null);
        secondary.b(null);
        // The session lock keeps concurrent dismissals from racing on pendingCount.
        synchronized (session) {
            // The count is clamped at 0, so an extra dismiss cannot drive it negative. Only the
            // dismiss that brings it to 0 hands syncJob null and clears it.
            session.pendingCount = Math.max(0, session.pendingCount - 1);
            if (session.pendingCount == 0) {
                j1.v0_2 syncJob = session.syncJob;
                if (syncJob != null) {
                    syncJob.b(null);
                }
                session.syncJob = null;
            }
        }
    }
}
