/*
 * Coroutine body that calls PairingController.startServer once with the stored context. invoke()
 * makes a new instance through create(), which ignores its first argument, and runs
 * invokeSuspend() directly. With no suspension point, it returns Unit as soon as the call
 * finishes. Unlike the stop path in ResetCoroutine, the call is not made under
 * PairingController.lock.
 */
package app.remote;

import android.content.Context;

public final class InitCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2 {
    public final Context context;

    public InitCoroutine(Context context, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.context = context;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        return new InitCoroutine(this.context, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((InitCoroutine) this.create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        kotlinx.coroutines.CoroutineScope scope = PairingController.scope;
        PairingController.startServer(this.context);
        return kotlin.Unit.INSTANCE;
    }
}
