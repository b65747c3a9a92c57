package app.remote;

import android.content.Context;

public final class ConditionalResetCoroutine extends T0.i_2 implements a1.p_2 {
    public final boolean force;
    public final Context context;

    public ConditionalResetCoroutine(boolean force, Context context, R0.d_2 completion) {
        super(2, completion);
        this.force = force;
        this.context = context;
    }

    @Override
    public final R0.d_2 create(Object value, R0.d_2 completion) {
        return new ConditionalResetCoroutine(this.force, this.context, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ConditionalResetCoroutine) this.create((j1.B_2) scope, (R0.d_2) completion)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        S0.a_2 suspended = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q(result);
        // The server restarts only when forced and already started. Every other case stops it:
        // force with started false still stops, as does any call with force false.
        if (this.force && PairingController.started) {
            o1.e_2 scope = PairingController.scope;
            PairingController.startServer(this.context);
        } else {
            Object lock = PairingController.lock;
            synchronized (lock) {
                PairingController.stopServer();
            }
        }

        return N0.n_2.a;
    }
}
