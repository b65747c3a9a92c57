/*
 * Suspend lambda that stores a captured list of series categories in a CatalogueCache under one
 * playlist's id and yields Unit. create copies the cache, playlist and list into a new instance,
 * and invoke runs it at once with Unit as the resume value.
 */
package app.vod;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.CatalogueCache;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PlaylistSaveCoroutine extends SuspendLambda implements Function2 {
    public final PlaylistEntity $p;
    public final List $series;
    public final CatalogueCache this$0;

    public PlaylistSaveCoroutine(CatalogueCache catalogueCache2, PlaylistEntity playlistEntity, List list, Continuation continuation) {
        super(2, continuation);
        this.this$0 = catalogueCache2;
        this.$p = playlistEntity;
        this.$series = list;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PlaylistSaveCoroutine(this.this$0, this.$p, this.$series, continuation);
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((PlaylistSaveCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // The playlist id is read at run time, and true is passed as the third argument on every
        // run. Exceptions from saveSeriesCategories propagate, and Unit is returned only after the
        // call completes.
        this.this$0.saveSeriesCategories(this.$p.getId(), this.$series, true);
        return Unit.INSTANCE;
    }
}
