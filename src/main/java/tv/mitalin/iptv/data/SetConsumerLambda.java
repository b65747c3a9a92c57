package tv.mitalin.iptv.data;

import N0.Unit;
import R0.Continuation;
import S0.CoroutineSingletons;
import T0.SuspendLambda;

import java.util.Set;

/**
 * Three-argument suspend lambda that always yields Unit.
 */
public final class SetConsumerLambda extends SuspendLambda implements a1.q_2 {
    public SetConsumerLambda(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Object a(Object p1, Object p2, Object p3) {
        ((Number) p1).longValue();
        Set set = (Set) p2;
        Continuation continuation = (Continuation) p3;
        SetConsumerLambda setConsumerLambda = new SetConsumerLambda(3, continuation);
        Unit unit = Unit.INSTANCE;
        setConsumerLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        B1.m_2.Q($result);
        return Unit.INSTANCE;
    }
}
