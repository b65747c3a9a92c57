/*
 * Suspend lambda that passes a captured list of series categories to saveSeriesCategories on a
 * CatalogueCache for one playlist's id, then yields Unit. create copies the cache, playlist and
 * list into a new instance, ignoring the scope argument, and invoke runs that instance
 * immediately.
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

public final class PlaylistSyncCoroutine extends SuspendLambda implements Function2 {
    public final PlaylistEntity $p;
    public final List $series;
    public final CatalogueCache this$0;

    public PlaylistSyncCoroutine(CatalogueCache catalogueCache2, PlaylistEntity playlistEntity, List list, Continuation continuation) {
        super(2, continuation);
        this.this$0 = catalogueCache2;
        this.$p = playlistEntity;
        this.$series = list;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PlaylistSyncCoroutine(this.this$0, this.$p, this.$series, continuation);
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((PlaylistSyncCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // The third argument is true on every run. Any exception from the save propagates, and in
        // that case Unit is never returned.
        this.this$0.saveSeriesCategories(this.$p.getId(), this.$series, true);
        return Unit.INSTANCE;
    }
}
