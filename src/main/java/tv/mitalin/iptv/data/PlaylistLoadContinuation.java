/*
 * Continuation state for ChannelCache.loadEntryLocked, with fields for a playlist entity and a
 * lock. On resume it records the result, sets the sign bit of flags and calls loadEntryLocked
 * again with null and itself.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import sync.MutexLike;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class PlaylistLoadContinuation extends ContinuationImpl {
    public final ChannelCache owner;
    public Object result;
    public PlaylistEntity entity;
    public MutexLike lock;
    public int flags;
    public Object value;

    public PlaylistLoadContinuation(ChannelCache channelCache, ContinuationImpl continuation) {
        super(continuation);
        this.owner = channelCache;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.result = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.loadEntryLocked(null, this);
    }
}
