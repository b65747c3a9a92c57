/*
 * Coroutine body that reports whether an account session is stored, finishing in one step and
 * returning a boxed Boolean.
 */
package app.addon.ui;

import tv.mitalin.iptv.data.AccountSessionStore;
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity;

public final class PremiumStatusCheck extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final AddonsBrowseActivity this$0;

    public PremiumStatusCheck(AddonsBrowseActivity addonsBrowseActivity, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.this$0 = addonsBrowseActivity;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // Each launch gets a fresh instance tied to the same activity.
        return new PremiumStatusCheck(this.this$0, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((PremiumStatusCheck) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        Object coroutine_suspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
        kotlin.ResultKt.throwOnFailure($result);
        // A new AccountSessionStore is built from the activity on every run; any non-null session
        // read gives true and an absent one gives false.
        return new AccountSessionStore(this.this$0).readSession() != null;
    }
}
