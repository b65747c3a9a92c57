/*
 * A two-argument suspendable action that passes a playlist's id and type to
 * ChannelCache.getChannelDao().runInTransaction, together with a K1.r_2 built from the captured id
 * set, entity and lookup map. The value returned by runInTransaction becomes the action's result.
 */
package tv.mitalin.iptv.data;

import java.util.HashMap;
import java.util.Set;

import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PlaylistRefreshAction extends T0.i_2 implements a1.p_2 {
    /**
     * Captured when the action is built; create copies these same references into each new
     * instance.
     */
    public final Set $ids;
    public final PlaylistEntity $entity;
    public final HashMap $lookup;
    public final ChannelCache this$0;

    @Override
    public final R0.d_2 create(Object obj, R0.d_2 continuation) {
        return new PlaylistRefreshAction(this.this$0, this.$entity, this.$ids, this.$lookup, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call runs on a fresh copy built by create, and whatever invokeSuspend returns is
        // passed through.
        return ((PlaylistRefreshAction) create(obj, (R0.d_2) obj2)).invokeSuspend(N0.n_2.a);
    }

    public PlaylistRefreshAction(ChannelCache channelCache, PlaylistEntity playlistEntity, Set set, HashMap hashMap, R0.d_2 continuation) {
        super(2, continuation);
        this.this$0 = channelCache;
        this.$entity = playlistEntity;
        this.$ids = set;
        this.$lookup = hashMap;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        S0.a_2 coroutineSingletons = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q(obj);
        CatalogueCache channelDao = this.this$0.getChannelDao();
        String id = this.$entity.getId();
        String type = this.$entity.getType();
        K1.r_2 dispatchLambda = new K1.r_2(this.$ids, this.$entity, this.$lookup, 21);
        // runInTransaction takes no continuation, so it completes before invokeSuspend returns its
        // value.
        return channelDao.runInTransaction(id, type, dispatchLambda);
    }
}
