/*
 * Suspend lambda that calls refreshLibrary on a captured VodLibraryActivity and finishes with
 * Unit. create makes a fresh instance for the same activity, and invoke runs it directly with Unit
 * as the resume value, so the work happens on whatever dispatcher the caller uses.
 */
package app.vod;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.ui.vod.VodLibraryActivity;

public final class VodLibraryRefreshCoroutine extends SuspendLambda implements Function2 {
    public final VodLibraryActivity this$0;

    public VodLibraryRefreshCoroutine(VodLibraryActivity vodLibraryActivity, Continuation continuation) {
        super(2, continuation);
        this.this$0 = vodLibraryActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new VodLibraryRefreshCoroutine(this.this$0, continuation);
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((VodLibraryRefreshCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        int i = VodLibraryActivity.DEFAULT_INDEX;
        // refreshLibrary is called as a plain method, and any exception it throws propagates; Unit
        // is returned only after it completes.
        this.this$0.refreshLibrary();
        return Unit.INSTANCE;
    }
}
