/*
 * Suspended state for ChannelCache.resolveEntry, keeping the cache and a PlaylistEntity between
 * resumptions. invokeSuspend stores the resumed value, sets the sign bit of label and calls
 * resolveEntry again with null and this object.
 */
package tv.mitalin.iptv.data;

import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class ResolveEntryContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public ChannelCache L$0;
    public PlaylistEntity L$1;
    public int label;
    public Object result;
    public final ChannelCache this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.resolveEntry(null, this);
    }

    public ResolveEntryContinuation(ChannelCache channelCache, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = channelCache;
    }
}
