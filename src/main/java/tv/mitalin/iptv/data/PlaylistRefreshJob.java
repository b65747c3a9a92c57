/*
 * Coroutine body that saves one named slice of channels for a playlist, but only while the save is
 * still current. Two checks guard it: owner.generation must still equal the token captured when
 * the job was built. The channel cache's last-modified value for the playlist's type and id must
 * also equal expectedVersion. If either check fails, nothing is written and the job still returns
 * Unit. invoke runs the body at once on a copy made by create.
 */
package tv.mitalin.iptv.data;

import java.util.ArrayList;

import app.context.Continuation;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import app.kotlin.AppHelpers;
import app.model.UnitObject;
import scopes.CoroutineScope;
import app.continuation.CoroutineSingletons;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PlaylistRefreshJob extends ArityLambda implements TwoArgFunction {
    public final PlaylistEntity entity;
    public final ArrayList list;
    public final long token;
    public final String name;
    public final long expectedVersion;
    public final ChannelCache owner;

    public PlaylistRefreshJob(ChannelCache channelCache, long j, PlaylistEntity playlistEntity, long j2, String str, ArrayList list, Continuation continuation) {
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
            // The playlist id, the slice name and the whole list are passed as given.
            this.owner.getChannelDao().saveChannelSlice(this.entity.getId(), this.name, this.list);
        }
        return UnitObject.INSTANCE;
    }

    @Override
    public final Continuation create(Object data, Continuation context) {
        String name = this.name;
        ArrayList list = this.list;
        // The copy carries the same token and version, so it makes the same two checks as this
        // job.
        return new PlaylistRefreshJob(this.owner, this.token, this.entity, this.expectedVersion, name, list, context);
    }

    @Override
    public final Object invoke(Object data, Object data2) {
        PlaylistRefreshJob job = (PlaylistRefreshJob) create((CoroutineScope) data, (Continuation) data2);
        UnitObject unit = UnitObject.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }
}
