/*
 * Suspend lambda that loads VOD streams from a CatalogueCache for the id of one captured
 * PlaylistEntity. create copies the cache and playlist into a new instance without keeping the
 * scope, and invoke runs that instance at once with Unit as the resume value.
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

public final class PlaylistLoadCoroutine extends SuspendLambda implements Function2 {
    public final PlaylistEntity $p;
    public final CatalogueCache this$0;

    public PlaylistLoadCoroutine(CatalogueCache catalogueCache2, PlaylistEntity playlistEntity, Continuation continuation) {
        super(2, continuation);
        this.this$0 = catalogueCache2;
        this.$p = playlistEntity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PlaylistLoadCoroutine(this.this$0, this.$p, continuation);
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((PlaylistLoadCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // No try/catch surrounds loadVodStreams, so its exceptions reach whoever awaits this
        // lambda.
        return this.this$0.loadVodStreams(this.$p.getId());
    }
}
