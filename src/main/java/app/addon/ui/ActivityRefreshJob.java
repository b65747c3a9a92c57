/*
 * Coroutine body that reloads the browse activity's rows with both flags set, but only while the
 * activity is neither finishing nor destroyed. It does no suspending work, so it finishes in one
 * step and returns Unit.
 */
package app.addon.ui;

import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity;

public final class ActivityRefreshJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final AddonsBrowseActivity this$0;

    public ActivityRefreshJob(AddonsBrowseActivity addonsBrowseActivity, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.this$0 = addonsBrowseActivity;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // Each launch gets a fresh instance bound to the same activity and its own continuation.
        return new ActivityRefreshJob(this.this$0, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ActivityRefreshJob) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        Object coroutine_suspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
        kotlin.ResultKt.throwOnFailure($result);
        // A late run after the activity starts closing does nothing, so it never touches views
        // that are being torn down.
        if (!this.this$0.isFinishing() && !this.this$0.isDestroyed()) {
            this.this$0.reloadRows(true, true);
        }
        return kotlin.Unit.INSTANCE;
    }
}
