/*
 * Coroutine body that fetches the full information for one catalogue series. It builds an API
 * client for the given playlist from the detail activity and wraps it in a new content repository.
 * It then asks that repository for the item's series info within the given library. The fetch runs
 * without suspending here, and its value becomes the coroutine's result.
 */
package app.vod;

import com.google.gson.Gson;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import tv.mitalin.iptv.data.ApiClient;
import tv.mitalin.iptv.data.CatalogItem;
import tv.mitalin.iptv.data.ChannelHelper;
import tv.mitalin.iptv.data.ContentRepository;
import tv.mitalin.iptv.data.Library;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity;

public final class SeriesInfoLoadLambda extends SuspendLambda implements Function2 {
    public final SeriesDetailActivity $activity;
    public final PlaylistEntity $playlist;
    public final CatalogItem $item;
    public final Library $library;

    public SeriesInfoLoadLambda(SeriesDetailActivity $activity, PlaylistEntity $playlist, CatalogItem $item, Library $library, Continuation $completion) {
        super(2, $completion);
        this.$activity = $activity;
        this.$playlist = $playlist;
        this.$item = $item;
        this.$library = $library;
    }

    @Override
    public final Continuation create(Object value, Continuation $completion) {
        return new SeriesInfoLoadLambda(this.$activity, this.$playlist, this.$item, this.$library, $completion);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((SeriesInfoLoadLambda) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Aborts by rethrowing if the coroutine was resumed with a failure.
        kotlin.ResultKt.throwOnFailure($result);
        Gson gson = ContentRepository.gson;
        // A new client and a new repository are built on every run, and nothing is reused between
        // fetches.
        ApiClient client = ChannelHelper.createApiClient(this.$activity, this.$playlist);
        return new ContentRepository(client).fetchSeriesInfo(this.$item, this.$library);
    }
}
