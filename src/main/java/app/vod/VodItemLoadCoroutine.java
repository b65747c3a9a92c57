/*
 * Suspend lambda that loads VOD streams from a CatalogueCache for a playlist id captured as a
 * long, so the id is fixed at construction. create copies the cache and id into a fresh instance,
 * ignoring the scope argument, and invoke runs it immediately with Unit as the resume value.
 */
package app.vod;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.CatalogueCache;

public final class VodItemLoadCoroutine extends SuspendLambda implements Function2 {
    public final long $playlistId;
    public final CatalogueCache this$0;

    public VodItemLoadCoroutine(CatalogueCache catalogueCache2, long j, Continuation continuation) {
        super(2, continuation);
        this.this$0 = catalogueCache2;
        this.$playlistId = j;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new VodItemLoadCoroutine(this.this$0, this.$playlistId, continuation);
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((VodItemLoadCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // The result of loadVodStreams is returned unchanged, and its exceptions reach the caller.
        return this.this$0.loadVodStreams(this.$playlistId);
    }
}
