/*
 * Suspend lambda that calls getSeriesCategories on a CatalogueCache for the id of one captured
 * PlaylistEntity. create makes a fresh instance with the same cache and playlist, ignoring the
 * scope argument. invoke runs that instance immediately with Unit as the resume value.
 */
package app.vod;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.CatalogueCache;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PlaylistDeleteCoroutine extends SuspendLambda implements Function2 {
    public final PlaylistEntity $p;
    public final CatalogueCache this$0;

    public PlaylistDeleteCoroutine(CatalogueCache catalogueCache2, PlaylistEntity playlistEntity, Continuation continuation) {
        super(2, continuation);
        this.this$0 = catalogueCache2;
        this.$p = playlistEntity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PlaylistDeleteCoroutine(this.this$0, this.$p, continuation);
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((PlaylistDeleteCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // The playlist id is read when the body runs, not when the lambda is built. Whatever
        // getSeriesCategories returns or throws passes straight to the caller.
        return this.this$0.getSeriesCategories(this.$p.getId());
    }
}
