/*
 * Suspend lambda that loads series from a CatalogueCache for a playlist id captured as a long.
 * Because only the number is kept, the id is fixed when the lambda is built. create copies the
 * cache and id into a fresh instance, and invoke runs it straight away with Unit as the resume
 * value.
 */
package app.vod;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.CatalogueCache;

public final class PlaylistSeasonCoroutine extends SuspendLambda implements Function2 {
    public final long $playlistId;
    public final CatalogueCache this$0;

    public PlaylistSeasonCoroutine(CatalogueCache catalogueCache2, long j, Continuation continuation) {
        super(2, continuation);
        this.this$0 = catalogueCache2;
        this.$playlistId = j;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PlaylistSeasonCoroutine(this.this$0, this.$playlistId, continuation);
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((PlaylistSeasonCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // The result of loadSeries is returned unchanged, and its exceptions propagate.
        return this.this$0.loadSeries(this.$playlistId);
    }
}
