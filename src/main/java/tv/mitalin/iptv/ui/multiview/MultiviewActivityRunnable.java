/*
 * Wraps one of two MultiviewActivity focus-restore helpers as a Runnable. Kind 0 runs the
 * after-layout helper and every other value runs the after-resume helper, each given the stored
 * activity.
 */
package tv.mitalin.iptv.ui.multiview;

public final class MultiviewActivityRunnable implements Runnable {
    public final int kind;
    public final MultiviewActivity activity;

    public MultiviewActivityRunnable(MultiviewActivity multiviewActivity, int kind) {
        this.kind = kind;
        this.activity = multiviewActivity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MultiviewActivity.restoreFocusAfterLayout$lambda$12(activity);
                return;
            default:
                MultiviewActivity.restoreFocusAfterResume$lambda$3(activity);
                return;
        }
    }
}
