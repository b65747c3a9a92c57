package app.remote;

import android.content.Context;

public final class InitCoroutine extends T0.i_2 implements a1.p_2 {
    public final Context context;

    public InitCoroutine(Context context, R0.d_2 completion) {
        super(2, completion);
        this.context = context;
    }

    @Override
    public final R0.d_2 create(Object value, R0.d_2 completion) {
        return new InitCoroutine(this.context, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((InitCoroutine) this.create((j1.B_2) scope, (R0.d_2) completion)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        S0.a_2 suspended = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q(result);
        o1.e_2 scope = PairingController.scope;
        // The server is started straight from the coroutine. The stop paths in ResetCoroutine and
        // ConditionalResetCoroutine call stopServer while holding PairingController.lock.
        PairingController.startServer(this.context);
        return N0.n_2.a;
    }
}
