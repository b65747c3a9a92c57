/*
 * Coroutine body that asks the channel store to update one playlist, identified by id and type. It
 * passes a DispatchLambda built from the name, the list and the entity. It makes no generation or
 * version check before writing. It returns whatever updatePlaylist returns.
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
import app.cast.DispatchLambda;

public final class PlaylistWriteJob extends ArityLambda implements TwoArgFunction {
    public final PlaylistEntity entity;
    public final ArrayList list;
    public final String name;
    public final ChannelCache owner;

    public PlaylistWriteJob(ChannelCache channelCache, PlaylistEntity playlistEntity, String str, ArrayList arrayList, Continuation continuation) {
        super(2, continuation);
        this.owner = channelCache;
        this.entity = playlistEntity;
        this.name = str;
        this.list = arrayList;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppHelpers.throwIfFailure(obj);
        CatalogueCache channelDao = this.owner.getChannelDao();
        PlaylistEntity entity = this.entity;
        // The id and type are read from the entity when the body runs, not when the job is built.
        long id = entity.getId();
        int type = entity.getType();
        ArrayList list = this.list;
        String name = this.name;
        return channelDao.updatePlaylist(id, type, new DispatchLambda(name, list, entity, 22));
    }

    @Override
    public final Continuation create(Object data, Continuation context) {
        String str = this.name;
        ArrayList arrayList = this.list;
        return new PlaylistWriteJob(this.owner, this.entity, str, arrayList, context);
    }

    @Override
    public final Object invoke(Object data, Object data2) {
        // This invoke returns the body's result rather than Unit, so the caller sees
        // updatePlaylist's return value.
        return ((PlaylistWriteJob) create((CoroutineScope) data, (Continuation) data2)).invokeSuspend(UnitObject.INSTANCE);
    }
}
