/*
 * A two-argument suspend lambda that ignores its input and always answers false.
 */
package tv.mitalin.iptv.data;

import N0.Unit;
import R0.Continuation;
import S0.CoroutineSingletons;
import T0.SuspendLambda;

public final class ReturnsFalseLambda extends SuspendLambda implements a1.p_2 {
    public ReturnsFalseLambda(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        ((ReturnsFalseLambda) create((Unit) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
        // The fresh instance runs only for its cast and checks; its result is dropped and FALSE is
        // returned directly. A non-null first argument that is not a Unit fails with
        // ClassCastException.
        return Boolean.FALSE;
    }

    @Override
    public final Continuation create(Object value, Continuation $completion) {
        // The value is not stored, so every instance behaves the same; arity 2 matches invoke.
        final var returnsFalseLambda = new ReturnsFalseLambda(2, $completion);
        return returnsFalseLambda;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        B1.m_2.Q($result);
        return Boolean.FALSE;
    }
}
