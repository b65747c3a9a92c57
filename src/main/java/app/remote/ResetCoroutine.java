/*
 * Coroutine body that stops the pairing server by calling PairingController.stopServer while
 * holding PairingController.lock, so it cannot interleave with other code synchronized on that
 * lock. invoke() builds a new instance via create(), ignoring create's first argument, and runs it
 * straight away. Nothing suspends, so it returns Unit once the stop finishes.
 */
package app.remote;

import android.content.Context;

public final class ResetCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2 {
    public final Context context;

    public ResetCoroutine(Context context, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.context = context;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new ResetCoroutine(this.context, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ResetCoroutine) this.create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        Object lock = PairingController.lock;
        synchronized (lock) {
            PairingController.stopServer();
        }

        return kotlin.Unit.INSTANCE;
    }
}
