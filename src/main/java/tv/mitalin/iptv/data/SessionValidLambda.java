package tv.mitalin.iptv.data;

import N0.Unit;
import R0.Continuation;
import S0.CoroutineSingletons;
import T0.SuspendLambda;

/**
 * A two-argument suspend lambda that ignores its input and always answers true.
 */
public final class SessionValidLambda extends SuspendLambda implements a1.p_2 {
    public SessionValidLambda(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        ((SessionValidLambda) create((s1.a_2) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
        // Because of the cast, a non-null first argument that is not an s1.a_2 throws
        // ClassCastException before true is returned. The fresh instance's own result is dropped.
        return Boolean.TRUE;
    }

    @Override
    public final Continuation create(Object parent, Continuation $completion) {
        // Nothing from the argument is kept; arity 2 matches the two values invoke takes.
        final var sessionValidLambda = new SessionValidLambda(2, $completion);
        return sessionValidLambda;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        B1.m_2.Q($result);
        return Boolean.TRUE;
    }
}
