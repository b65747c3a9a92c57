package app.epg2;

/**
 * Running it sets owner.updatePending to false.
 */
public final class ClearLoadingContinuation extends T0.i_2 implements a1.p_2 {
    public final ChannelGuideAdapter owner;

    public ClearLoadingContinuation(ChannelGuideAdapter owner, R0.d_2 completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final R0.d_2 create(Object obj, R0.d_2 completion) {
        return new ClearLoadingContinuation(this.owner, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Object result = ((ClearLoadingContinuation) create((j1.B_2) p1, (R0.d_2) p2)).invokeSuspend(N0.n_2.a);
        // Returns N0.n_2.a directly instead of the run's value; invokeSuspend returns that same
        // value.
        return N0.n_2.a;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        S0.a_2 coroutinesingletons = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q(result);
        this.owner.updatePending = false;
        return N0.n_2.a;
    }
}
