/*
 * On dialog dismissal, cancels the two jobs given to this listener and releases one hold on the
 * shared DiscoveryManager. If that was the last hold, it also cancels and clears the manager's
 * sync job.
 */
package app.remote;

import android.content.DialogInterface;

public final class DismissCleanupListener implements DialogInterface.OnDismissListener {
    public final DiscoveryManager session;
    public final kotlinx.coroutines.Job primaryHandle;
    public final kotlinx.coroutines.Job secondaryHandle;

    public DismissCleanupListener(final kotlinx.coroutines.Job primaryHandle, final kotlinx.coroutines.Job secondaryHandle, final DiscoveryManager session) {
        this.primaryHandle = primaryHandle;
        this.secondaryHandle = secondaryHandle;
        this.session = session;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        final kotlinx.coroutines.Job primary = primaryHandle;
        final kotlinx.coroutines.Job secondary = secondaryHandle;
        final DiscoveryManager session = this.session;
        // Passing null cancels each job with the default cancellation cause.
        primary.cancel(null);
        secondary.cancel(null);
        // Holding the session's lock makes the decrement and the zero check one step for any code
        // that locks the same object. Math.max keeps the count from going negative, so 0 stays 0
        // instead of becoming -1.
        synchronized (session) {
            session.pendingCount = Math.max(0, session.pendingCount - 1);
            if (session.pendingCount == 0) {
                kotlinx.coroutines.Job syncJob = session.syncJob;
                if (syncJob != null) {
                    syncJob.cancel(null);
                }
                // Cleared under the same lock so the cancelled job is no longer referenced from
                // the session.
                session.syncJob = null;
            }
        }
    }
}
