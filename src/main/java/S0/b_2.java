/*
 * Continuation that hands its resumed result to B1.m_2.Q and returns it unchanged.
 */
package S0;

public final class b_2 extends T0.g_2 {
    @Override
    public final Object invokeSuspend(Object result) {
        B1.m_2.Q(result);
        return result;
    }

    public b_2(R0.d_2 completion) {
        super(completion);

    }
}
