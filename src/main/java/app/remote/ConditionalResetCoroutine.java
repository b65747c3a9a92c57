/*
 * Coroutine body that either restarts or stops the pairing server. With force set and the
 * controller already started, it calls PairingController.startServer; otherwise it calls
 * stopServer while holding PairingController.lock. invoke() builds a fresh copy through create()
 * and runs it at once. The body has no suspension point, so it returns Unit directly.
 */
package app.remote;

import android.content.Context;

public final class ConditionalResetCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2 {
    public final boolean force;
    public final Context context;

    public ConditionalResetCoroutine(boolean force, Context context, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.force = force;
        this.context = context;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new ConditionalResetCoroutine(this.force, this.context, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ConditionalResetCoroutine) this.create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // A false force or a server that never started both lead to the stop branch. Only that
        // branch runs under the lock; startServer is called without it.
        if (this.force && PairingController.started) {
            kotlinx.coroutines.CoroutineScope scope = PairingController.scope;
            PairingController.startServer(this.context);
        } else {
            Object lock = PairingController.lock;
            synchronized (lock) {
                PairingController.stopServer();
            }
        }

        return kotlin.Unit.INSTANCE;
    }
}
