package app.addon.ui;

import tv.mitalin.iptv.data.AccountSessionStore;
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity;

/**
 * Reports whether an account session is stored. The result is true only when readSession returns
 * non-null; with no stored session it is false.
 */
public final class PremiumStatusCheck extends T0.i_2 implements a1.p_2 {
    public final AddonsBrowseActivity this$0;

    public PremiumStatusCheck(AddonsBrowseActivity addonsBrowseActivity, R0.d_2 continuation) {
        super(2, continuation);
        this.this$0 = addonsBrowseActivity;
    }

    @Override
    public final R0.d_2 create(Object value, R0.d_2 continuation) {
        return new PremiumStatusCheck(this.this$0, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((PremiumStatusCheck) create((j1.B_2) scope, (R0.d_2) completion)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        S0.a_2 coroutine_suspended = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q($result);
        return new AccountSessionStore(this.this$0).readSession() != null;
    }
}
