/*
 * Suspend lambda that returns whatever streamUrl gives for one captured CatalogItem and Library
 * settings. It first builds an API client for the captured activity and playlist and wraps it in a
 * new ContentRepository. create rebuilds the lambda from the four captured values without keeping
 * the scope, and invoke runs it at once with Unit as the resume value.
 */
package app.vod;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.CatalogItem;
import tv.mitalin.iptv.data.ChannelHelper;
import tv.mitalin.iptv.data.ContentRepository;
import tv.mitalin.iptv.data.Library;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.vod.VodDetailActivity;

public final class VodDetailLoadCoroutine extends SuspendLambda implements Function2 {
    public final VodDetailActivity $activity;
    public final CatalogItem $item;
    public final PlaylistEntity $playlist;
    public final Library $settings;

    public VodDetailLoadCoroutine(VodDetailActivity vodDetailActivity, PlaylistEntity playlistEntity, Library settings, CatalogItem item, Continuation continuation) {
        super(2, continuation);
        this.$activity = vodDetailActivity;
        this.$playlist = playlistEntity;
        this.$settings = settings;
        this.$item = item;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new VodDetailLoadCoroutine(this.$activity, this.$playlist, this.$settings, this.$item, continuation);
    }

    public final Object invoke(Object obj, Object obj2) {
        return ((VodDetailLoadCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // Unlike the page loaders, this call has no try/catch around it. A failure in client
        // creation or in streamUrl therefore propagates to the awaiting caller rather than
        // becoming null. A new client and repository are built on every run.
        return new ContentRepository(ChannelHelper.createApiClient(this.$activity, this.$playlist)).streamUrl(this.$settings, this.$item);
    }
}
