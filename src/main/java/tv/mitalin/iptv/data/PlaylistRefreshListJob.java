/*
 * Coroutine body that saves one named channel slice for a playlist, taking any List rather than
 * only an ArrayList. The save happens only if owner.generation still equals the captured token and
 * the cache's last-modified value for the playlist's type and id equals expectedVersion. When
 * either check fails, nothing is written. invoke creates a copy through create, runs it at once
 * and always returns Unit.
 */
package tv.mitalin.iptv.data;

import java.util.List;

import app.context.Continuation;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import app.kotlin.AppHelpers;
import app.model.UnitObject;
import scopes.CoroutineScope;
import app.continuation.CoroutineSingletons;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PlaylistRefreshListJob extends ArityLambda implements TwoArgFunction {
    public final PlaylistEntity entity;
    public final List list;
    public final long token;
    public final String name;
    public final long expectedVersion;
    public final ChannelCache owner;

    public PlaylistRefreshListJob(ChannelCache channelCache, long j, PlaylistEntity playlistEntity, long j2, String str, List list, Continuation continuation) {
        super(2, continuation);
        this.owner = channelCache;
        this.token = j;
        this.entity = playlistEntity;
        this.expectedVersion = j2;
        this.name = str;
        this.list = list;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppHelpers.throwIfFailure(obj);
        // only saved while no newer refresh has started and the cache is unchanged
        if (this.owner.generation.get() == this.token && this.owner.getChannelDao().channelCacheLastModified(this.entity.getType(), this.entity.getId()) == this.expectedVersion) {
            // The list is saved as given, with no copying or filtering.
            this.owner.getChannelDao().saveChannelSlice(this.entity.getId(), this.name, this.list);
        }
        return UnitObject.INSTANCE;
    }

    @Override
    public final Continuation create(Object data, Continuation context) {
        String name = this.name;
        List list = this.list;
        // All captured values, including the token and expected version, carry over to the copy
        // unchanged.
        return new PlaylistRefreshListJob(this.owner, this.token, this.entity, this.expectedVersion, name, list, context);
    }

    @Override
    public final Object invoke(Object data, Object data2) {
        PlaylistRefreshListJob job = (PlaylistRefreshListJob) create((CoroutineScope) data, (Continuation) data2);
        UnitObject unit = UnitObject.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }
}
