/*
 * Runs as a coroutine block that calls invalidateCache(null) on its ChannelKeyUtils and ends with
 * Unit. It performs the same call as ClearCacheLambda but is a separate class, so the two can be
 * started independently.
 */
package app.playlist;

import app.kotlin.AppHelpers;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ReloadCacheLambda extends SuspendLambda implements Function2 {
    public final ChannelKeyUtils this$0;

    public ReloadCacheLambda(ChannelKeyUtils repository, Continuation continuation) {
        super(2, continuation);
        this$0 = repository;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // A fresh instance per start keeps continuations apart while the repository is shared.
        return new ReloadCacheLambda(this$0, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke always returns Unit and drops the value from invokeSuspend, which is Unit as
        // well.
        ReloadCacheLambda lambda = (ReloadCacheLambda) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // The resumed value goes through AppHelpers.throwIfFailure before the cache call runs.
        AppHelpers.throwIfFailure(obj);
        this$0.invalidateCache(null);
        return Unit.INSTANCE;
    }
}
