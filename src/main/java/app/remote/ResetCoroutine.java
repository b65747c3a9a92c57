package app.remote;

import android.content.Context;

public final class ResetCoroutine extends T0.i_2 implements a1.p_2 {
    public final Context context;

    public ResetCoroutine(Context context, R0.d_2 completion) {
        super(2, completion);
        this.context = context;
    }

    @Override
    public final R0.d_2 create(Object value, R0.d_2 completion) {
        return new ResetCoroutine(this.context, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ResetCoroutine) this.create((j1.B_2) scope, (R0.d_2) completion)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        S0.a_2 suspended = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q(result);
        Object lock = PairingController.lock;
        // Holding PairingController.lock keeps stopServer from interleaving with other code that
        // synchronizes on the same lock.
        synchronized (lock) {
            PairingController.stopServer();
        }

        return N0.n_2.a;
    }
}
