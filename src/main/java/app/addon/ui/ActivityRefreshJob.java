package app.addon.ui;

import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity;

/**
 * Reloads the activity's rows with both flags set. The reload is skipped once the activity is
 * finishing or destroyed, so a late job never rebuilds a torn-down screen.
 */
public final class ActivityRefreshJob extends T0.i_2 implements a1.p_2 {
    public final AddonsBrowseActivity this$0;

    public ActivityRefreshJob(AddonsBrowseActivity addonsBrowseActivity, R0.d_2 continuation) {
        super(2, continuation);
        this.this$0 = addonsBrowseActivity;
    }

    @Override
    public final R0.d_2 create(Object value, R0.d_2 continuation) {
        return new ActivityRefreshJob(this.this$0, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ActivityRefreshJob) create((j1.B_2) scope, (R0.d_2) completion)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        S0.a_2 coroutine_suspended = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q($result);
        if (!this.this$0.isFinishing() && !this.this$0.isDestroyed()) {
            this.this$0.reloadRows(true, true);
        }
        return N0.n_2.a;
    }
}
