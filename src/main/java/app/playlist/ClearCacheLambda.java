/*
 * Runs as a coroutine block that calls invalidateCache(null) on the ChannelKeyUtils it was built
 * with, then finishes with Unit. It never returns COROUTINE_SUSPENDED, so each run completes in
 * one step unless invalidateCache throws.
 */
package app.playlist;

import app.kotlin.AppHelpers;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ClearCacheLambda extends SuspendLambda implements Function2 {
    public final ChannelKeyUtils this$0;

    public ClearCacheLambda(ChannelKeyUtils repository, Continuation continuation) {
        super(2, continuation);
        this$0 = repository;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each start gets a new instance bound to the given continuation, while the repository
        // reference is shared.
        return new ClearCacheLambda(this$0, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The return value of invokeSuspend is ignored here, which loses nothing because
        // invokeSuspend only returns Unit.
        ClearCacheLambda lambda = (ClearCacheLambda) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppHelpers.throwIfFailure(obj);
        // The null argument is passed as it stands; any value it selects is decided inside
        // invalidateCache.
        this$0.invalidateCache(null);
        return Unit.INSTANCE;
    }
}
