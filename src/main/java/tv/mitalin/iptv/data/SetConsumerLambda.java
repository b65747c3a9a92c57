/*
 * A three-argument suspend lambda that takes a number, a set and a continuation and completes with
 * Unit without using them.
 */
package tv.mitalin.iptv.data;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function3;

import java.util.Set;

public final class SetConsumerLambda extends SuspendLambda implements Function3<Object, Object, Object, Object> {
    public SetConsumerLambda(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        ((Number) p1).longValue();
        // The casts still run, so a wrong type for any of the three arguments fails with
        // ClassCastException.
        Set set = (Set) p2;
        Continuation continuation = (Continuation) p3;
        // Unlike the two-argument lambdas, invoke builds the instance directly with arity 3
        // instead of going through create.
        SetConsumerLambda setConsumerLambda = new SetConsumerLambda(3, continuation);
        Unit unit = Unit.INSTANCE;
        setConsumerLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value makes throwOnFailure throw its exception; otherwise Unit is
        // returned.
        kotlin.ResultKt.throwOnFailure($result);
        return Unit.INSTANCE;
    }
}
