/*
 * Coroutine body, started through invoke with a scope and a completion, that clears the owning
 * ChannelGuideAdapter's updatePending flag and finishes with Unit. It has no suspension point, so
 * one run completes at once.
 */
package app.epg2;

public final class ClearLoadingContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final ChannelGuideAdapter owner;

    public ClearLoadingContinuation(ChannelGuideAdapter owner, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        // Each run gets a fresh instance bound to the same adapter; the scope argument is ignored.
        return new ClearLoadingContinuation(this.owner, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Object result = ((ClearLoadingContinuation) create((kotlinx.coroutines.CoroutineScope) p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
        // Returns kotlin.Unit.INSTANCE directly instead of the run's value; invokeSuspend returns that same
        // value.
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons coroutinesingletons = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume result is rethrown here before the flag is touched, so the flag stays
        // set on failure.
        kotlin.ResultKt.throwOnFailure(result);
        this.owner.updatePending = false;
        return kotlin.Unit.INSTANCE;
    }
}
