/*
 * Coroutine body that loads the series stored for one playlist from the catalogue cache, keyed by
 * the playlist id. It runs without suspending and returns the loaded value as its result.
 */
package app.vod;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import tv.mitalin.iptv.data.CatalogueCache;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PlaylistSeriesLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PlaylistEntity $playlist;
    public final CatalogueCache $repository;

    public PlaylistSeriesLoader(CatalogueCache repository, PlaylistEntity playlist, Continuation $completion) {
        super(2, $completion);
        this.$repository = repository;
        this.$playlist = playlist;
    }

    @Override
    public final Continuation create(Object value, Continuation $completion) {
        // Each start gets a fresh instance that holds the same repository and playlist, so the
        // captured pair stays the same between runs.
        return new PlaylistSeriesLoader(this.$repository, this.$playlist, $completion);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((PlaylistSeriesLoader) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the incoming result is a failure, before any work is done.
        kotlin.ResultKt.throwOnFailure($result);
        long playlistId = this.$playlist.getId();
        return this.$repository.loadSeries(playlistId);
    }
}
