/*
 * Continuation bound to a context that hands its resumed result to B1.m_2.Q and returns it
 * unchanged.
 */
package S0;

public final class c_2 extends T0.c_2 {
    @Override
    public final Object invokeSuspend(Object result) {
        B1.m_2.Q(result);
        return result;
    }

    public c_2(R0.d_2 completion, R0.i_2 context) {
        super(completion,context);

    }
}
