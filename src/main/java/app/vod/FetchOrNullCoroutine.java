/*
 * Suspend lambda that fetches VOD info for a fixed id through the client in $dao and turns any
 * failure into null. create builds a new instance with the same client and id and keeps the scope
 * argument in L$0. invoke creates that instance and runs invokeSuspend at once with Unit as the
 * resume value. The body returns its value directly without suspending.
 */
package app.vod;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.XtreamClient;

public final class FetchOrNullCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final XtreamClient $dao;
    public final int $id;
    public Object L$0;

    public FetchOrNullCoroutine(XtreamClient xtreamClient, int i, Continuation continuation) {
        super(2, continuation);
        this.$dao = xtreamClient;
        this.$id = i;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        FetchOrNullCoroutine fetchOrNullCoroutine = new FetchOrNullCoroutine(this.$dao, this.$id, continuation);
        fetchOrNullCoroutine.L$0 = obj;
        return fetchOrNullCoroutine;
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((FetchOrNullCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object wrapFailure;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, before the fetch, and outside the try, so it is
        // not turned into null.
        kotlin.ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        try {
            wrapFailure = this.$dao.getVodInfo(this.$id);
        } catch (Throwable th) {
            // Every Throwable from getVodInfo is wrapped as a Result.Failure, which the return
            // below maps to null, so the caller receives null instead of an exception.
            wrapFailure = kotlin.ResultKt.createFailure(th);
        }
        return wrapFailure instanceof Result.Failure ? null : wrapFailure;
    }
}
