/*
 * Coroutine body that makes the VOD browse screen refresh its content by passing true to
 * refreshContent. It runs to completion without suspending and always yields Unit.
 */
package app.vod;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import tv.mitalin.iptv.ui.vod.VodBrowseActivity;

public final class VodBrowseShowLambda extends SuspendLambda implements Function2 {
    public final VodBrowseActivity $activity;

    public VodBrowseShowLambda(VodBrowseActivity $activity, Continuation $completion) {
        super(2, $completion);
        this.$activity = $activity;
    }

    @Override
    public final Continuation create(Object value, Continuation $completion) {
        // Each run gets a new instance bound to the same activity, and the scope argument is not
        // kept.
        return new VodBrowseShowLambda(this.$activity, $completion);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        VodBrowseShowLambda lambda = (VodBrowseShowLambda) create(coroutineScope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // Whatever invokeSuspend returns is discarded, so the caller only ever receives Unit.
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure($result);
        VodBrowseCompanion companion = VodBrowseActivity.Companion;
        this.$activity.refreshContent(true);
        return Unit.INSTANCE;
    }
}
